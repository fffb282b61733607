/*
 * Shows an actor as a square picture button next to a name label. The row holds an array of
 * ActorReference plus an index, and assignActors always resets the index to 0, so the first
 * reference drives the display. The button asks ActorControl for its image, stroke color and
 * tooltip on each paint or refresh, and ActorControl reads these from the current reference. A
 * click passes the creature of every CreatureReference in the array to app.recognizeDemand.
 * buildReference turns a list of creatures in play into a single reference for this row.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class CardRow_Actor extends JComponent {

    private final AbstractApp app;

    /**
     * A reference with a name only. It has a gray color but no image and no tooltip, so the button
     * draws nothing and only the label text shows.
     */
    public static class Amorphous implements ActorReference {

        private final String name;

        public Amorphous(String name) {
            this.name = name;
        }

        @Override
        public Color defineColor() {
            return Color.GRAY;
        }

        @Override
        public Image defineImage(ImageProvider imageProvider) {
            return null;
        }

        @Override
        public String defineName() {
            return this.name;
        }

        @Override
        public String defineTooltip(AbstractApp app) {
            return null;
        }
    }

    /**
     * Same as Amorphous, except that its image comes from the image provider's creature image 0.
     */
    public static class Anonymous extends Amorphous {

        public Anonymous(String name) {
            super(name);
        }

        @Override
        public Image defineImage(ImageProvider imageProvider) {
            return imageProvider.getCreatureImage((short) 0);
        }

    }

    /**
     * An empty list throws. One creature gives a CreatureReference for it. Two or more, for
     * example three goblins, give an Anonymous reference named "Multiple".
     */
    public static ActorReference buildReference(AbstractApp app, List<AbstractCreatureInPlay> creatures) {
        int iLength = creatures.size();
        if (iLength == 0) {
            throw new IllegalArgumentException("creatures not allowed to be empty");
        } else if (iLength > 1) {
            return new Anonymous("Multiple");
        } else {
            AbstractCreatureInPlay base = creatures.get(0);

            return new CreatureReference(base, app);
        }
    }


    private final ActorButton actorButton;
    private final JLabel nameLabel;

    public CardRow_Actor(AbstractApp app) {
        this.app = app;
        this.actorButton = new ActorButton(app, new ActorControl());
        this.nameLabel = D20LF.L.labelCommon("", 2, 30);

        setLayout(new BorderLayout(4, 0));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));


        add(this.actorButton, BorderLayout.WEST);
        add(this.nameLabel, BorderLayout.CENTER);
    }

    public void assignActor(ActorReference reference) {
        assignActors(new ActorReference[]{reference});
    }

    /**
     * The array must be non-empty, because currentReference reads element 0. Only that element is
     * shown, but a click goes through every element.
     */
    public void assignActors(ActorReference[] actorRefs) {
        this.references = actorRefs;
        this.index = 0;

        refreshDisplay();
    }

    private ActorReference[] references;
    private int index;

    private void refreshDisplay() {
        ActorReference reference = currentReference();

        String name = null != reference ? reference.defineName() : "";
        this.nameLabel.setText(name);
        // The label tooltip is updated only when the app shows tooltips, so a tooltip set earlier
        // stays in place while tooltips are off.
        if (this.app.showTooltips()) {
            this.nameLabel.setToolTipText(name);
        }

        this.actorButton.refreshTooltip();

        repaint();
    }

    private ActorReference currentReference() {
        // Returns null before the first assignActors call. Every ActorControl method treats that
        // null as "draw and report nothing".
        return null != this.references ? this.references[this.index] : null;
    }

    private class ActorControl implements ActorButton.RenderControl {

        @Override
        public Color defineColor() {
            ActorReference reference = currentReference();
            return null == reference ? null : reference.defineColor();
        }

        @Override
        public Image defineImage() {
            ActorReference reference = currentReference();
            return null == reference ? null : reference.defineImage(app.accessImageProvider());
        }

        @Override
        public void recognizeClick() {
            // Clicking before any actor has been assigned does nothing.
            if (null == references) {
                return;
            }
            for (ActorReference reference : references) {
                // Amorphous and Anonymous entries are skipped. For two creature references,
                // recognizeDemand is called twice, in array order.
                if (reference instanceof CreatureReference) {
                    app.recognizeDemand(((CreatureReference) reference).ctr());
                }
            }
        }

        @Override
        public String defineTooltip(AbstractApp app) {
            ActorReference currentRef = currentReference();
            if (null == currentRef) {
                return null;
            } else {
                return currentRef.defineTooltip(app);
            }
        }
    }

}
