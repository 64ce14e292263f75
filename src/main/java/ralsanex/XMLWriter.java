/*
 * Writes indented XML to a print stream through chained calls: begin opens an element, text adds
 * escaped content, end closes the innermost open element, and endAll closes whatever is still
 * open. A start tag stays open until content or a child arrives, so an element with nothing inside
 * comes out as a self-closing tag. The element stack, the indentation and the flags carry state
 * between calls, and each end must match an earlier begin.
 */
package ralsanex;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import net.sourceforge.aprog.tools.Tools;

public final class XMLWriter {

    private final PrintStream output;

    private final LinkedList<String> elementStack;

    private final String indent;

    private final String endOfLine;

    private String indentation;

    private boolean beginElementTagIsClosed;

    private boolean documentNodeAlreadyWritten;

    /**
     * Cleared by begin and set by end, so it tells whether the element being closed had a child,
     * which puts its end tag on a new indented line: begin("a").begin("b").end().end() writes <a>,
     * then a tab and <b/> on the next line, then </a> on its own line, while
     * begin("x").text(5).end() writes <x>5</x>.
     */
    private boolean subNodesWritten;

    public XMLWriter(final PrintStream output) {
        this(output, "\t", "\n");
    }

    public XMLWriter(final PrintStream output, final String indent, final String endOfLine) {
        this.output = output;
        this.elementStack = new LinkedList<String>();
        this.indent = indent;
        this.endOfLine = endOfLine;
        this.indentation = "";

        this.output.print("<?xml version=\"1.0\"?>");
        this.output.print(this.endOfLine);
        this.beginElementTagIsClosed = true;
    }

    public final XMLWriter begin(final String elementName) {
        this.makeSureBeginElementTagIsClosed();

        // Only one root element is allowed; a second begin at top level throws
        // IllegalStateException.
        if (this.elementStack.isEmpty() && this.documentNodeAlreadyWritten) {
            throw new IllegalStateException("");
        }

        this.output.print(this.endOfLine);
        this.output.print(this.indentation + "<" + elementName);
        this.subNodesWritten = false;
        this.beginElementTagIsClosed = false;
        this.indentation += this.indent;

        this.elementStack.add(elementName);
        this.documentNodeAlreadyWritten = true;

        return this;
    }

    public final XMLWriter text(final Object text) {
        // Null or empty text writes nothing and leaves the start tag open, so the element can
        // still end as a self-closing tag.
        if (text == null || "".equals(text.toString())) {
            return this;
        }

        this.makeSureBeginElementTagIsClosed();
        this.output.print(escape(text.toString()));

        return this;
    }

    public final XMLWriter text(final String separator, final Iterable<Object> items) {
        final Iterator<Object> i = items.iterator();

        if (i.hasNext()) {
            this.text(i.next());

            while (i.hasNext()) {
                this.text(separator).text(i.next());
            }

            return this;
        }

        return this;
    }

    public final XMLWriter text(final String separator, final Object array,
            final int offset, final int length) {
        // Reflection on the array lets primitive arrays such as double[] be written; e.g. {1, 2,
        // 3} with offset 1, length 2 and separator " " writes 2 3, and an offset at or past the
        // end writes nothing.
        final int n = Array.getLength(array);

        if (offset < n) {
            this.text(Array.get(array, offset));

            for (int i = offset + 1; i < offset + length; ++i) {
                this.text(separator).text(Array.get(array, i));
            }

            return this;
        }

        return this;
    }

    public final XMLWriter end() {
        final String elementName = this.elementStack.removeLast();

        this.indentation = this.indentation.substring(0, this.indentation.length() - this.indent.length());

        if (!this.beginElementTagIsClosed) {
            this.output.print("/>");
            this.beginElementTagIsClosed = true;
        } else {
            if (this.subNodesWritten) {
                this.output.print(this.endOfLine);
                this.output.print(this.indentation);
            }
            this.output.print("</" + elementName + ">");
        }

        this.subNodesWritten = true;

        return this;
    }

    public final void endAll() {
        if (!this.elementStack.isEmpty()) {
            Tools.getLoggerForThisMethod().log(Level.WARNING,
                    "Emergency ending with element stack " + this.elementStack);

            while (!this.elementStack.isEmpty()) {
                this.end();
            }
        }
    }

    private final void makeSureBeginElementTagIsClosed() {
        if (!this.beginElementTagIsClosed) {
            this.output.print('>');
            this.beginElementTagIsClosed = true;
        }
    }

    /**
     * Replaces the characters that have a markup meaning with their entity references.
     */
    private static final String escape(final String text) {
        // Ampersands are replaced first so that the ampersands of the inserted entities are not
        // replaced again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
