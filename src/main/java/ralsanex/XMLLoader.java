package ralsanex;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.Tools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the project with sequences, frames and cells, linking cells through their
 * next indices when each sequence ends.
 */
public final class XMLLoader extends DefaultHandler {

    private final Project project;

    private Sequence sequence;

    private final LinkedList<String> elementStack;

    private Frame frame;

    private final ProgressMonitor progressMonitor;

    private int progress;

    private String[] xs;

    private String[] ys;

    private final List<Integer> nexts;

    private final List<Cell> cells;

    private final StringBuilder text;

    public XMLLoader(final Project project, final int expectedTotalFrameCount) {
        this.project = project;
        this.elementStack = new LinkedList<String>();
        this.progressMonitor = new ProgressMonitor(null,
                Messages.translate("Importing sequences"), null, 0, expectedTotalFrameCount);
        this.nexts = new ArrayList<Integer>();
        this.cells = new ArrayList<Cell>();
        this.text = new StringBuilder();
    }

    @Override
    public final void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes) throws SAXException {
        // Element names are pushed at the head, so the innermost element comes first.
        // elementStackTopIs("id", "frame") means an id directly inside a frame.
        this.elementStack.push(qName);
        this.text.setLength(0);
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        // The stack is popped only at the end of this method, so its top is still the element
        // being closed, and the text gathered since its start tag is all of its text.
        final String string = this.text.toString();

        if (this.elementStackTopIs("id", "sequence")) {
            this.sequence = this.project.addSequence(string);
        } else if (this.elementStackTopIs("id", "frame")) {
            this.frame = this.sequence.addFrame(string);
        } else if (this.elementStackTopIs("x")) {
            // Splits on runs of whitespace. Leading whitespace gives an empty first token, which
            // parseDouble rejects.
            this.xs = string.split("\\s+");
        } else if (this.elementStackTopIs("y")) {
            this.ys = string.split("\\s+");
        } else if (this.elementStackTopIs("next")) {
            this.nexts.add(Integer.parseInt(string));
        } else if (this.elementStackTopIs("frame")) {
            this.progressMonitor.setProgress(++this.progress);
        } else if (this.elementStackTopIs("cell")) {
            final int n = this.xs != null ? this.xs.length : 0;

            // Fewer than three points give no contour. A null placeholder keeps positions in cells
            // aligned with the values in nexts.
            if (3 <= n) {
                // The arrays are pre-sized to n with a point count of 0, so addPoint fills them
                // without growing them.
                final Polygon contour = new Polygon(new int[n], new int[n], 0);

                for (int i = 0; i < n; ++i) {
                    // Coordinates are parsed as doubles and truncated toward zero, e.g. 12.7
                    // becomes 12.
                    contour.addPoint(
                            (int) Double.parseDouble(this.xs[i]),
                            (int) Double.parseDouble(this.ys[i]));
                }

                this.cells.add(this.frame.addCell(contour));

                this.xs = null;
                this.ys = null;
            } else {
                this.cells.add(null);
            }
        } else if (this.elementStackTopIs("sequence")) {
            // A next value is a one-based position in cells, and 0 means no successor, e.g. next 3
            // links to cells.get(2). Both lists start afresh with each sequence, as save numbers
            // each sequence's cells from 1.
            for (int i = 0; i < this.cells.size(); ++i) {
                final Cell cell = this.cells.get(i);

                if (cell != null) {
                    // Assumes one next value per cell, in the same order as the cells.
                    final int nextCellIndex = this.nexts.get(i);

                    cell.setNext(nextCellIndex == 0 ? null : this.cells.get(nextCellIndex - 1));
                }
            }

            Tools.debugPrint("Imported sequence", this.sequence.getId(), "comprising",
                    this.sequence.getFrames().size(), "frames and",
                    this.sequence.getCells().size(), "cells");

            this.cells.clear();
            this.nexts.clear();
        }

        this.elementStack.pop();
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length)
            throws SAXException {
        // The parser may deliver the text of one element in several pieces.
        this.text.append(ch, start, length);
    }

    private final boolean elementStackTopIs(final String... strings) {
        return startsWith(this.elementStack, strings);
    }

    /**
     * @param <E>
     * @param list {@link List}, not null
     * @param elements not null
     * @return {@code true} if the beginning of the specified {@link List} matches the specified
     *         {@link Object}(s)
     */
    public static final <E> boolean startsWith(final List<E> list, final E... elements) {
        // Returns false when the list is shorter than elements, and true for no elements.
        final Iterator<E> iterator = list.iterator();

        for (final E element : elements) {
            if (!iterator.hasNext() || !Tools.equals(iterator.next(), element)) {
                return false;
            }
        }

        return true;
    }

}
