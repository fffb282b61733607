/*
 * Base for tabletop gumps that builds content and frames lazily and caches them. Content comes
 * from buildGumpContent on the first accessGumpContent call. A frame comes from the first
 * accessFrame(tabletop) call, using the model persisted under the gump's title or, if none is
 * stored, buildDefaultModel. Once the frame exists, accessFrame() and isInFrame rely on it; before
 * that, accessFrame() throws. Gumps sort by group name when groupable, otherwise by title.
 */
package com.calsatro.lf.gump;

import com.calsatro.d20.common.D20LF;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class AbstractTabletopGump implements TabletopGump {
    private JComponent _content;

    private TabletopGumpFrame _frame;

    private KeyStroke _hotKey = null;

    /**
     * 32767, used as an effectively unbounded default maximum size.
     */
    protected final static int MASSIVE = Short.MAX_VALUE;

    public final void assignFrame(TabletopGumpFrame frame) {
        this._frame = frame;
    }

    public final void assignHotKey(KeyStroke ks) {
        this._hotKey = ks;
    }

    public final KeyStroke accessHotKey() {
        return _hotKey;
    }

    protected abstract JComponent buildGumpContent();

    public final JComponent accessGumpContent() {
        if (null == this._content)
            this._content = buildGumpContent();
        return this._content;
    }

    public Dimension defineMaximumSize() {
        return new Dimension(MASSIVE, MASSIVE);
    }

    public final TabletopGumpFrame accessFrame(TabletopAndGumpView tabletop) {
        if (null == _frame) {
            String title = TabletopGumpFrame.resolveTitle(this);
            TabletopGumpModel intendedModel = tabletop.accessFramesPersistModel().accessModel(title);
            if (null == intendedModel) {
                intendedModel = buildDefaultModel(tabletop);
            }
            assignFrame(new TabletopGumpFrame(intendedModel, this, tabletop));
        }
        return this._frame;
    }

    public final TabletopGumpFrame accessFrame() {
        if (null == this._frame)
            throw new NullPointerException("_frame is null");
        return this._frame;
    }

    public boolean isInFrame() {
        return (null != this._frame);
    }

    protected abstract TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop);

    public Color accessTint() {
        return D20LF.C.Tint.gumpBG();
    }

    /**
     * Final, so equality stays identity, as in Object, for every subclass.
     */
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    public void activate() {
    }

    public void deactivate() {
    }

    /**
     * Scales the intended size, then raises each axis to at least the minimum: 400x300 scaled by
     * 1.1 and 0.5 gives 440x150, and a 200x200 minimum turns that into 440x200. The int casts drop
     * fractions.
     */
    protected Dimension getGumpPrefSizeWithMinBound(final Dimension intended, final double widenPercent,
                                                    final double heightenPercent) {
        int width = (int) (intended.width * widenPercent);
        int height = (int) (intended.height * heightenPercent);
        Dimension min = defineMinimumSize();
        int boundedWidth = Math.max(width, min.width);
        int boundedHeight = Math.max(height, min.height);
        return new Dimension(boundedWidth, boundedHeight);
    }

    private static String groupOrTitle(TabletopGump gump) {
        return gump instanceof GroupableGump ? ((GroupableGump) gump).defineGroup() : gump.accessTitle();
    }

    /**
     * A groupable gump and an ungroupable one are ordered by comparing the group name against the
     * title.
     */
    public int compareTo(TabletopGump otherGump) {
        String ourName = groupOrTitle(this);
        String theirName = groupOrTitle(otherGump);
        return ourName.compareTo(theirName);
    }
}
