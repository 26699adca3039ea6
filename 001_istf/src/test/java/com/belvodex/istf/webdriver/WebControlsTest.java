/*
 * Checks each control type against the served form page: setting and reading values, filling from
 * test data by name, the errors for values a control cannot take, collections that find controls
 * inside a container, and waiters. The control fields hold only locators and are reused after
 * every page reload in @BeforeMethod.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.Button;
import com.belvodex.istf.webdriver.controls.CheckBox;
import com.belvodex.istf.webdriver.controls.ComboBox;
import com.belvodex.istf.webdriver.controls.DoubleComboBox;
import com.belvodex.istf.webdriver.controls.DoubleTextBox;
import com.belvodex.istf.webdriver.controls.FileUpload;
import com.belvodex.istf.webdriver.controls.Link;
import com.belvodex.istf.webdriver.controls.ListBox;
import com.belvodex.istf.webdriver.controls.RadioButton;
import com.belvodex.istf.webdriver.controls.RadioGroup;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.TextBox;
import com.belvodex.istf.webdriver.controls.collection.Controls;
import com.belvodex.istf.webdriver.controls.collection.Labels;
import com.belvodex.istf.webdriver.controls.waiters.ElementWaiter;
import com.belvodex.istf.webdriver.controls.waiters.LocatorWaiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class WebControlsTest {

    private final TextBox name = new TextBox(By.id("name"));
    private final ComboBox color = new ComboBox(By.id("color"));
    private final ListBox tags = new ListBox(By.id("tags"));
    private final CheckBox agree = new CheckBox(By.id("agree"));
    private final RadioButton express = new RadioButton(By.id("express"));
    private final RadioGroup size = new RadioGroup(By.id("size"));
    private final StaticElement out = new StaticElement(By.id("out"));

    @BeforeMethod
    public void openPage() {
        WebPages.open("form.html");
    }

    @Test
    public void controlsAreSetReadAndFilled() {
        name.setValue("Ann");
        assertEquals(name.getValue(), "Ann");
        color.setValue("Green");
        assertEquals(color.getValue(), "Green");
        // "index=2" selects by zero-based position, so the third option, Blue, is chosen.
        color.setValue("index=2");
        assertEquals(color.getValue(), "Blue");
        tags.setValue(List.of("a", "c"));
        assertEquals(tags.getValue(), List.of("a", "c"));
        agree.setValue(true);
        assertTrue(agree.getValue());
        size.setValue("Large");
        assertEquals(size.getValue(), "Large");
        // getAllValues lists all the options of the group, not only the chosen one.
        assertEquals(size.getAllValues(), List.of("Small", "Large"));
        File upload = new File("src/test/resources/web/form.html");
        new FileUpload(By.id("file")).setValue(upload);
        assertTrue(new FileUpload(By.id("file")).getValue().endsWith("form.html"));
        DoubleTextBox range = new DoubleTextBox(By.id("range"));
        // A double text box takes a two-element list and returns one in the same order.
        range.setValue(List.of("1", "9"));
        assertEquals(range.getValue(), List.of("1", "9"));
        DoubleComboBox period = new DoubleComboBox(By.id("period"));
        period.setValue(List.of("Feb", "2031"));
        assertEquals(period.getValue(), List.of("Feb", "2031"));

        // Each fill reads the entry under its control's name, and the string "false" is applied to
        // the checkbox as unchecked. color has no name and no key in the data, so its fill leaves
        // the Blue set above.
        TestData data = new SimpleDataProvider(Map.of("Name", "Bob", "Agree", "false", "Express", "true"));
        name.setName("Name");
        agree.setName("Agree");
        express.setName("Express");
        for (var control : List.of(name, agree, express, color)) {
            control.fill(data);
        }
        assertEquals(name.getValue(), "Bob");
        assertFalse(agree.getValue());
        assertTrue(express.getValue());
        assertEquals(color.getValue(), "Blue");

        // Saving writes "saved" followed by the current name into the out element.
        new Button(By.id("save")).click();
        assertEquals(out.getValue(), "saved Bob");
    }

    @Test
    public void aValueTheControlCannotTakeGivesItsMessage() {
        // An unknown option fails with an IstfException that lists the combo box's options in page
        // order.
        IstfException e = expectThrows(IstfException.class, () -> color.setValue("Purple"));
        assertTrue(e.getMessage().contains("Available values: [Red, Green, Blue]"), e.getMessage());
        // For a missing element, the IstfException wraps a cause whose message says the element is
        // not visible.
        e = expectThrows(IstfException.class, () -> new TextBox(By.id("missing")).setValue("x"));
        assertTrue(e.getCause().getMessage().contains("is not visible"), e.getCause().getMessage());
        assertThrows(IstfException.class, () -> out.setValue(null));
    }

    @Test
    public void collectionsFindControlsByTextAndIndex() {
        // Controls gathers the controls inside the form by kind. Lookups take either a position or
        // a text, such as "Save" or "Color".
        Controls controls = new Controls(By.id("form"));
        controls.textBoxes.get(1).setValue("Cy");
        controls.buttons.get("Save").click();
        assertEquals(new Labels(By.id("form"), "span").get("saved").getValue(), "saved Cy");
        assertEquals(controls.comboBoxes.get("Color").getValue(), "Red");
        assertEquals(controls.listBoxes.get("b").getAllValues(), List.of("a", "b", "c"));
        // Position 1 among the check boxes is the agree box, as the field read just after shows;
        // the same position among radio groups is the size group.
        controls.checkBoxes.get(1).setValue(true);
        assertTrue(agree.getValue());
        assertEquals(controls.links.get("More").getValue(), "More");
        controls.radioGroups.get(1).setValue("Small");
        assertEquals(size.getValue(), "Small");
    }

    @Test
    public void waitersWaitForTheirCondition() {
        StaticElement late = new StaticElement(By.id("late"));
        // Waiters.NONE makes the click return without waiting, so the late element is still hidden
        // right after it.
        new Link(By.id("more"), Waiters.NONE).click();
        assertFalse(late.isVisible());
        new LocatorWaiter(By.id("late")).go();
        assertTrue(late.isVisible());
        new LocatorWaiter(By.id("late"), false);
        // The flag gives the state to wait for. With false, the waiter waits for the element to be
        // gone, so the still-visible late element times out after 1000 ms. The missing element
        // below passes at once with false and times out with true.
        assertThrows(TimeoutException.class, () -> new LocatorWaiter(By.id("late"), 1000, false).go());
        new ElementWaiter(new StaticElement(By.id("missing")), false).go();
        assertThrows(TimeoutException.class, () -> new ElementWaiter(new StaticElement(By.id("missing")), 1000, true).go());
        long start = System.currentTimeMillis();
        // SLEEP(300) pauses for at least 300 ms of wall-clock time.
        Waiters.SLEEP(300).go();
        assertTrue(System.currentTimeMillis() - start >= 300);
        Waiters.DEFAULT.go();
        Waiters.NONE.go();
    }
}
