/*
 * Joins a plain By locator with a ByT template into one chained locator. The template is formatted
 * again on every format call, and the two parts are chained in the order their arguments were
 * given to the public constructor.
 */
package com.belvodex.istf.webdriver;

import org.openqa.selenium.By;
import org.openqa.selenium.support.pagefactory.ByChained;

public final class ByTTuple extends ByT {
    private By plain;
    private ByT template;
    private boolean isByFirst;

    private ByTTuple(By plain, ByT template, boolean isByFirst) {
        // The empty pattern and the CHAINED type stand in for this object, because the real
        // pattern lives in the wrapped template.
        super("", ByT.Type.CHAINED);
        this.plain = plain;
        this.template = template;
        this.isByFirst = isByFirst;
    }

    public ByTTuple(By plain, ByT template) {
        this(plain, template, true);
    }

    public ByTTuple(ByT template, By plain) {
        this(plain, template, false);
    }

    @Override
    public By format(Object... args) {
        By formatted = template.format(args);
        // For example, new ByTTuple(row, cellTemplate).format(2) gives ByChained(row,
        // cellTemplate.format(2)), so the formatted part is searched inside the plain part.
        return isByFirst ? new ByChained(plain, formatted) : new ByChained(formatted, plain);
    }

    @Override
    public String toString() {
        // Positional indexes 3 and 4 swap with isByFirst so the text shows the two operands in
        // chain order.
        return String.format("%1$s.%2$s: %" + (isByFirst ? 3 : 4) + "$s > %" + (isByFirst ? 4 : 3) + "$s", getClass().getSimpleName(), type.value, plain,
                template);
    }
}
