// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] arguments;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] arguments) {
        this.text = text;
        this.key = key;
        this.arguments = arguments;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null);
    }

    static MutableComponent translatable(String key, Object[] arguments) {
        return new MutableComponent(null, Objects.requireNonNull(key), arguments);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131157_(format);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.m_131157_(format);
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(literal(text));
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public FormattedCharSequence m_7532_() {
        // Uses the root style for all the text, siblings included; Minecraft keeps each sibling's
        // own style.
        return FormattedCharSequence.forward(getString(), style);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, arguments);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    private String ownText() {
        if (text != null) return text;
        Language language = Language.getInstance();
        // An untranslated key shows with its arguments appended; Minecraft shows the key alone.
        if (!language.has(key)) {
            StringBuilder out = new StringBuilder(key);
            for (Object argument : arguments) out.append(' ').append(argumentText(argument));
            return out.toString();
        }
        return format(language.getOrDefault(key));
    }

    /**
     * A %s or %n$s with no matching argument gives empty text and other % codes stay literal;
     * Minecraft instead shows the whole pattern unformatted.
     */
    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(next < arguments.length ? argumentText(arguments[next]) : "");
                next++;
                i++;
            } else {
                int end = i + 1;
                while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
                if (end > i + 1 && end + 1 < pattern.length() && pattern.charAt(end) == '$' && pattern.charAt(end + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, end)) - 1;
                    out.append(index >= 0 && index < arguments.length ? argumentText(arguments[index]) : "");
                    i = end + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private static String argumentText(Object argument) {
        return argument instanceof Component component ? component.getString() : String.valueOf(argument);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component && Objects.equals(component.text, text)
                && Objects.equals(component.key, key) && Arrays.equals(component.arguments, arguments)
                && component.style.equals(style) && component.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(arguments), style, siblings);
    }

    @Override
    public String toString() {
        String contents = text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(arguments) + "}";
        return contents + (style.equals(Style.f_131099_) ? "" : "[style=" + style + "]")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
