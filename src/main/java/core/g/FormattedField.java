/*
 * Reformats an EditText on every keystroke with a Formatter supplied by the caller. It can also
 * turn the typed digits into a number with fixed decimals and optional locale grouping. Callers
 * set the formatter with withFormatter and then call attach, which registers the watcher. Each
 * change builds a TextChangeEvent, whose toValue yields a FormattedValue for the number
 * formatting.
 */
package core.g;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import core.AppContext;
import core.TaskFailure;
import core.ui.Activity;

import java.text.NumberFormat;
import java.util.Locale;

public class FormattedField {

    private EditText editText;
    private Formatter formatter;
    private TextWatcher watcher;

    public interface Formatter {
        String format(Object sender, TextChangeEvent e);
    }

    /**
     * Looks the view up in AppContext.context, which must be a core.ui.Activity for the cast to
     * succeed.
     */
    public FormattedField(int id) {
        this((EditText) ((Activity) AppContext.context).findViewById(id));
    }

    public FormattedField(EditText t) {
        setEditText(t);
    }

    private TextWatcher getWatcher() {
        return watcher;
    }

    private void setWatcher(TextWatcher watcher) {
        this.watcher = watcher;
    }

    public EditText getEditText() {
        return editText;
    }

    private void setEditText(EditText editText) {
        this.editText = editText;
    }

    private Formatter getFormatter() {
        return formatter;
    }

    public FormattedField withFormatter(Formatter formatter) {
        this.formatter = formatter;
        return this;
    }

    /**
     * Fails unless withFormatter was called first.
     */
    public FormattedField attach() {
        if (getFormatter() == null)
            throw new TaskFailure("Faltou definir setOnTextChangedListener");

        setWatcher(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // The watcher detaches itself before setText and reattaches afterwards, since
                // setText would otherwise fire onTextChanged again and recurse without end.
                getEditText().removeTextChangedListener(getWatcher());
                // The sender passed to the formatter is the anonymous TextWatcher, not this
                // FormattedField.
                String formatted = getFormatter().format(this, new TextChangeEvent(s.toString(), start, count, before));
                getEditText().setText(formatted);
                try {
                    // Moves the cursor to the end of the new text; a failure here is only printed,
                    // and the watcher is still reattached.
                    getEditText().setSelection(formatted.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getEditText().addTextChangedListener(getWatcher());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        getEditText().addTextChangedListener(getWatcher());
        return this;
    }

    public class FormattedValue {

        private String text;

        /**
         * Only digits are kept, so separators already in the text are discarded and rebuilt. With
         * decimals 2 in a locale that uses a point, "1234.56" becomes 123456, splits into "1234"
         * and "56", and grouping yields "1,234.56".
         */
        public String format(int decimals, boolean group) {
            String stripped = StringUtils.digitsOnly(getText());
            if (stripped.length() == 0)
                return stripped;
            try {
                long iv = Long.parseLong(stripped);
                if (decimals > 0) {
                    // A value below 10^decimals gets leading zeros from the float format: the
                    // digits "5" with decimals 2 become 0.05.
                    if (iv < Math.pow(10, decimals)) {
                        stripped = String.format(Locale.getDefault(),
                                "%." + String.valueOf(decimals) + "f", (iv / Math.pow(10, decimals)));
                    } else {
                        String fraction = stripped.substring(stripped.length() - decimals);
                        String fullpart = stripped.substring(0, stripped.length() - decimals);
                        // Parsing the whole part drops leading zeros, so "00123" becomes "1.23"
                        // instead of "001.23".
                        long fullpart_parsed = Long.parseLong(fullpart);
                        stripped = String.valueOf(fullpart_parsed) + StringUtils.getDecimalSeparator() + fraction;
                    }
                    if (group) {
                        // The last decimals+1 characters hold the separator and the fraction; they
                        // stay untouched while only the whole part is grouped.
                        String fraction = stripped.substring(stripped.length() - (decimals + 1));
                        String fullpart = stripped.substring(0, stripped.length() - (decimals + 1));
                        stripped = NumberFormat.getNumberInstance(Locale.getDefault())
                                .format(Long.parseLong(fullpart)) + fraction;
                    }
                } else {
                    if (group)
                        stripped = NumberFormat.getNumberInstance(Locale.getDefault()).format(iv);
                    else
                        stripped = String.valueOf(iv);
                }
            } catch (Exception e) {
                // On failure the text as processed so far is returned; digits beyond Long's range
                // fail at the first parse, so the plain digits come back.
                e.printStackTrace();
            }
            return stripped;
        }

        private String getText() {
            return text;
        }

        private void setText(String text) {
            this.text = text;
        }

        public FormattedValue(String t) {
            setText(t);
        }
    }

    /**
     * Holds one text change for the formatter; the constructor takes count before before, the same
     * order the watcher passes them.
     */
    public class TextChangeEvent {

        private String text;
        private int start;
        private int before;
        private int count;

        public String getText() {
            return text;
        }

        public FormattedValue toValue() {
            return new FormattedValue(getText());
        }

        private void setText(String text) {
            this.text = text;
        }

        private void setStart(int start) {
            this.start = start;
        }

        private void setBefore(int before) {
            this.before = before;
        }

        private void setCount(int count) {
            this.count = count;
        }

        public TextChangeEvent(String text, int start, int count, int before) {
            setText(text);
            setStart(start);
            setCount(count);
            setBefore(before);
        }
    }

}
