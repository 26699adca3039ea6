/*
 * Shared helpers that the status classes use to write their XML by hand, indenting four spaces per
 * level, plus the -1 marker for unset times.
 */
package com.belvodex.istf.exec.core.statistics.model;

import org.apache.commons.lang3.StringEscapeUtils;

public final class TestStatusUtil {
	public static final long UNDEFINED_TIME = -1L;
	private static final String INDENT_VALUE = "    ";

    /**
     * Indents the element one level below shift, because it is a child of the object opened at
     * shift. Values are escaped through toString, and a null value appends the text null, since
     * StringBuilder prints a null String that way.
     */
    public static void addProperty(StringBuilder builder, int shift, String propertyName, Object value) {
    	indent(builder, shift + 1);
		builder.append('<').append(propertyName).append('>');
		builder.append(value == null ? null : StringEscapeUtils.escapeXml(value.toString()));
		builder.append("</").append(propertyName).append(">\n");
	}

	public static void indent(StringBuilder builder, int shift) {
		for(int i = 0; i < shift; i++) {
			builder.append(INDENT_VALUE);
		}
	}

	public static void startObject(StringBuilder builder, int shift, String objectName) {
		indent(builder, shift);
		builder.append('<').append(objectName).append(">\n");
	}

	public static void endObject(StringBuilder builder, int shift, String objectName) {
		indent(builder, shift);
		builder.append("</").append(objectName).append(">\n");
	}

}
