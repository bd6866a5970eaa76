package app.encoding;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The toString styles of the codec and model classes.
 */
public final class PrintStyle {

    public static final ToStringStyle STYLE = ToStringStyle.SHORT_PREFIX_STYLE;

    public static final ToStringStyle SHORT_STYLE = ToStringStyle.SIMPLE_STYLE;

    public static final ToStringStyle LONG_STYLE = ToStringStyle.MULTI_LINE_STYLE;

    private PrintStyle() {
    }
}
