/*
 * Models a creature placed on the game map as a thin layer over a CreatureTemplate, which keeps
 * its size, saves, statuses, attacks and labels; this class adds an owner name, an immobilized
 * flag, map rendering and HTML summaries. paint builds the portrait in a cached ARGB buffer
 * clipped to a rounded cell, may rotate it, draws it into the caller's clip, and then layers
 * damage, statuses, border, elevation, status icons, a facing arrow, an effect overlay and labels
 * on top. declareTooltip and declareConsole build HTML text through HTMLTooltip from a shared set
 * of append helpers. Static helpers turn creature arrays and lists into UIN collections.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractCreatureInPlay extends GenericMapObject implements GenericCreatureModel {

    /**
     * Owner value that makes the creature usable by every user in isOwnedByOrPublic, whatever name
     * is asked about.
     */
    public static final String PUBLICLY_OWNED = "Publicly Owned";

    /**
     * This is an instance of the template corresponding to this instance. It should never be null.
     */
    protected CreatureTemplate _template;

    /**
     * Width the cached image was built for.
     */
    private int cachedWidth;

    /**
     * Height the cached image was built for.
     */
    private int cachedHeight;

    /**
     * A cached, rounded, all-in-one image that ought to be drawn onto {@link #paint(AbstractApp, Graphics2D, ImageProvider, ImageObserver, Rectangle, int, boolean, boolean, boolean, boolean, CreatureStatusBinder, boolean, D20PreferenceModel_Units)}.
     * This is transient--not intended to persist during serialization.
     */
    transient private BufferedImage cachedImage;

    /**
     * The primary custom-owner of this unit. <code>null</code> indicates the unit is owned by the Judge
     * implicitly.
     */
    private String owner;

    private boolean immobilized;

    private static final int ICON_BASE_SIZE = 16;
    /**
     * Passed to paintStatus as its maxIconsPerSide argument, so the icon size is derived from a
     * count of four.
     */
    private static final int STATUS_ICON_GAP = 4;

    private static final int LABEL_BASE_SIZE = 16;

    /**
     * Halves the free space along an edge, so the facing arrow sits centred on that edge rather
     * than in a corner.
     */
    private static final int FACING_DIVISOR = 2;

    /**
     * Rejects a null template before anything else, because every accessor and paint step reads
     * _template without a check.
     */
    public AbstractCreatureInPlay(long uin, CreatureTemplate cin) {
        super(uin);
        if (null == cin)
            throw new IllegalArgumentException("null template denied");

        initTemplate(cin);
    }

    /**
     * Passes no UIN to the superclass; only the template is set up here.
     */
    public AbstractCreatureInPlay(CreatureTemplate cin) {
        initTemplate(cin);
    }

    private void initTemplate(CreatureTemplate cin) {
        _template = cin;
        // A size of -1 can never equal a real bounds size, so the first paint always allocates the
        // buffer.
        cachedWidth = -1;
        cachedHeight = -1;

        owner = null;
        immobilized = false;
    }

    /**
     * The feature behaviors applied to the creature, which its template keeps.
     */
    public ArrayList<AppliedFeatureBehavior> getAppliedFeatureBehaviorList() {
        return getTemplate().getAppliedFeatureBehaviorList();
    }

    /**
     * Turns the size code into a square footprint, with the side length from
     * D20Rules.Size.resolveSpace, and stores both the footprint and the code on the template.
     */
    public final void assignSize(byte cdSize) {
        int squaresForSize = D20Rules.Size.resolveSpace(cdSize);
        _template.setFace(new Dimension(squaresForSize, squaresForSize));
        _template.setSize(cdSize);
    }

    public final byte accessSize() {
        return _template.getSize();
    }

    public final String getOwner() {
        return owner;
    }

    /**
     * True when the owner is the public marker or exactly equals the given name; a null owner
     * (Judge-owned) matches nobody, and a null username only passes through the public marker.
     */
    public final boolean isOwnedByOrPublic(String username) {
        return PUBLICLY_OWNED.equals(owner) || (null != owner && owner.equals(username));
    }

    public final void setOwner(String ownerST) {
        owner = ownerST;
    }

    public final boolean hasOwner() {
        return null != owner;
    }

    public boolean isImmobilized() {
        return immobilized;
    }

    public void setImmobilized(boolean newImmobilized) {
        immobilized = newImmobilized;
    }

    /**
     * Roll a 1D20 plus the resolved save parameter passed. This method should only be invoked when a creature is
     * making a save of any kind.
     */
    public DiceRollResult rollSave(byte saveFinal) {
        // The template's bonus for the requested save becomes the flat modifier of a single 1d20
        // roll, so a bonus of 3 yields a roll from 4 to 23.
        byte preset = _template.getSave(saveFinal);
        return new DiceRollResult(new Dice(1, 20, preset));
    }

    @Override
    public void paint(AbstractApp<?> app, Graphics2D g, ImageProvider ip, ImageObserver o, Rectangle bounds,
                      int margin, boolean enabled, boolean modifyRotation, boolean drawFacing, boolean drawDamage,
                      CreatureStatusBinder statusBinder, boolean forIcon, D20PreferenceModel_Units units) {
        // Works on a copy of the caller's graphics, so the clip, composite, stroke and hint
        // changes below are dropped by the dispose at the end and never reach the caller.
        Graphics2D gRoot = (Graphics2D) g.create();

        // Allocates a new buffer only on first use or when the cell size changes; otherwise the
        // same buffer is reused after washImage.
        if (null == cachedImage || bounds.width != cachedWidth || bounds.height != cachedHeight) {
            cachedImage = JAdvImageFactory.newImageARGB(bounds.width, bounds.height);
            cachedWidth = bounds.width;
            cachedHeight = bounds.height;
        } else {
            JAdvImageFactory.washImage(cachedImage);
        }

        Graphics2D g2d = (Graphics2D) cachedImage.getGraphics();
        Color colorTeam = D20LF.Team.color(_template.getTeam());

        // Clips the buffer's graphics to the rounded cell shape, so the portrait corners are cut
        // to match the border drawn later.
        g2d.setClip(clip_RoundedRectangle(new Rectangle(0, 0, bounds.width, bounds.height), margin));

        // The portrait is inset by a twelfth of the margin, at least 1 pixel; a 48 pixel margin on
        // a 48 by 48 cell gives an inset of 4 and a 40 by 40 inner cell at (4, 4).
        int inset = Math.max(1, (margin / 12));
        Rectangle innerCellBounds = new Rectangle(inset, inset, bounds.width - (inset * 2), bounds.height - (inset * 2));

        Image img = ip.getCreatureImage(_template.getImageID());
        if (null != img) {
			/*Overwrite the control cell on the Graphics object with the original image
             * scaled to be the same size*/
            g2d.drawImage(img, innerCellBounds.x, innerCellBounds.y, innerCellBounds.x + innerCellBounds.width,
                          innerCellBounds.y + innerCellBounds.height, 0, 0, img.getWidth(o), img.getHeight(o), o);
        } else {
            // A missing image is only logged; the cell is still drawn, without a portrait.
            LoggingManager.warn(AbstractCreatureInPlay.class,
                                "Image unexpectedly null for: " + _template.getName() + "; ID: " + _template.getImageID());
        }

        Composite compositeCache = g2d.getComposite();

        if (!enabled) {
            // Fades everything drawn on gRoot from here on when the creature is disabled.
            GenericMapView.goTranslucent(gRoot, 0.55F);
        }

		/* Release resources. */
        g2d.dispose();

		/* Render this final image before completing under the clipping rules established for
		 * the root graphics object. */
        int rotationFinal = _template.getFacing();
        if (modifyRotation) {
            // rotateImage returns a new image whenever it rotates, and that image replaces the
            // cached buffer.
            cachedImage = rotateImage(cachedImage, bounds, rotationFinal);
        }

        Shape renderAreaShape = clip_RoundedRectangle(bounds, margin);

        Shape rootClip = gRoot.getClip();
        // Intersects the rounded cell with whatever clip the caller had, so drawing stays inside
        // both; a null clip means the caller set none, so the rounded cell alone applies.
        Area finalClip = new Area(renderAreaShape);
        if (null != rootClip)
            finalClip.intersect(new Area(rootClip));
        gRoot.setClip(finalClip);

        gRoot.drawImage(cachedImage, bounds.x, bounds.y, o);
        // move the inner bounds into the target's coordinates
        innerCellBounds.x += bounds.x;
        // innerCellBounds was built in buffer coordinates starting at (0, 0), so it is shifted by
        // the cell origin before the damage and status overlays use it.
        innerCellBounds.y += bounds.y;

        if (drawDamage) {
            DamagePanel.paintDamage(gRoot, innerCellBounds.x, innerCellBounds.y, innerCellBounds.width,
                                    innerCellBounds.height, this, app);
        }

		/* Paint the Status Effects that will be on across all cases */
        DamagePanel.paintStatus(gRoot, this, innerCellBounds, app);

		/* Restore clipping. */
        gRoot.setClip(rootClip);

		/* Turn on anti-aliasing and fetch rendering characteristics. */
        gRoot.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gRoot.setColor(colorTeam);
        // The border grows with creature size; see computeStrokeWidth.
        float strokeBorderWidth = computeStrokeWidth(margin, accessSize());
        gRoot.setStroke(new BasicStroke(strokeBorderWidth));

		/* Only draw the border stroke when requested. */
        if (forIcon) {
            // The border is drawn only for icon renders, even though the colour and stroke are set
            // on every paint.
            gRoot.draw(renderAreaShape);
        }

		/* Draw elevation */
        float elevation = getElevation();
        // Ground level, 0, gets no elevation badge.
        if (0 != elevation) {
            paintElevation(gRoot, elevation, bounds, margin, units);
        }

		/* Paint status. */
        paintStatus(gRoot, statusBinder, bounds, margin, STATUS_ICON_GAP, o);

		/* Paint an arrow identifying the facing or rotation. */
        if (drawFacing) {
            // Uses the template facing read before rotation, so the arrow agrees with any rotation
            // applied to the portrait.
            paintFacing(gRoot, bounds, rotationFinal, colorTeam, o);
        }

		/* Paint the under-effect overlay. */
        CreaturePanel.paintUnderEffect(gRoot, this, bounds, o);

		/* Restore composite, if necessary. */
        if (!enabled) {
            gRoot.setComposite(compositeCache);
        }

		/* Finally, if the cell render size is big enough to pull it off, draw
		 * the creature labels. */
        if (margin > 14) {
            // Labels are skipped on cells with a margin of 14 or less, where they would not fit.
            CreatureLabel.paintLabels(gRoot, bounds, margin, colorTeam, _template.getTopLabel(),
                                      _template.getBottomLabel(), _template.getName());
        }

		/* Ensure graphics resources are disposed when complete. */
        gRoot.dispose();
    }

    /**
     * Returns the same image untouched for no rotation or a cell of 2 pixels or less on a side;
     * otherwise rotates around the cell centre with bilinear filtering into a new image. With
     * GenericMapView.invertRotation set, 180 degrees is added, so a facing of 90 turns by 270.
     */
    static public BufferedImage rotateImage(BufferedImage image, Rectangle bounds, int rotationFinal) {
        if (0 == rotationFinal || bounds.width <= 2 || bounds.height <= 2) {
            return image;
        }

		/* Construct the affine transform to (optionally) rotate the image before rendering. */
        AffineTransform tRotate = new AffineTransform();
        tRotate.rotate(Math
                               .toRadians(GenericMapView.invertRotation ? (double) (rotationFinal + 180) : rotationFinal),
                       bounds.width / 2, bounds.height / 2);
        AffineTransformOp rotate = new AffineTransformOp(tRotate, AffineTransformOp.TYPE_BILINEAR);

        return rotate.filter(image, null);
    }

    private static void paintFacing(Graphics2D g, Rectangle bounds, int angle, Color color, ImageObserver o) {
        // The arrow is a fifth of the cell width, at least 1 pixel; for a 50 pixel cell that is
        // 10.
        int divisor = Math.max(1, bounds.width / 5);
        int ax = bounds.x;
        int ay = bounds.y;
        // Picks the arrow's corner or edge for each 45 degree facing: at 90 on a 50 pixel cell it
        // goes to (x+40, y+20), the middle of the right edge. Any angle not listed, 315 included,
        // keeps the top-left corner.
        if (0 == angle) {
            ax += (bounds.width - divisor) / FACING_DIVISOR;
        } else if (45 == angle) {
            ax += (bounds.width - divisor);
        } else if (90 == angle) {
            ax += (bounds.width - divisor);
            ay += (bounds.height - divisor) / FACING_DIVISOR;
        } else if (135 == angle) {
            ax += (bounds.width - divisor);
            ay += (bounds.height - divisor);
        } else if (180 == angle) {
            ax += (bounds.width - divisor) / FACING_DIVISOR;
            ay += (bounds.height - divisor);
        } else if (225 == angle) {
            ay += (bounds.height - divisor);
        } else if (270 == angle) {
            ay += (bounds.height - divisor) / FACING_DIVISOR;
        }

        Image arrow = LAF.Icons.CREATURE_FACING;
        // The arrow image is rotated to the facing angle and tinted with the team colour as it is
        // drawn.
        D20ImageEffects.drawRotatedAndColorized(g, arrow, ax, ay, ax + divisor, ay + divisor, angle
                , color, o);
    }

    /**
     * Builds a colour lookup in which each output channel is the average of the tint and a
     * weighted input (0.30 red, 0.59 green, 0.11 blue); with r = 255, input red 255 maps to (255 +
     * 76.5) / 2, truncated to 165. The fourth table is the identity, so a fourth band (alpha)
     * passes through.
     */
    protected LookupOp createColorizeOp(int r, int g, int b) {
        short[] red = new short[256];
        short[] green = new short[256];
        short[] blue = new short[256];

        short[] all = new short[256];

        for (short i = 0; i < 256; i++) {
            all[i] = i;
            red[i] = (short) ((r + (i * .30)) / 2);
            green[i] = (short) ((g + (i * .59)) / 2);
            blue[i] = (short) ((b + (i * .11)) / 2);
        }

        short[][] data = new short[][]{red, green, blue, all};

        ShortLookupTable table = new ShortLookupTable(0, data);
        return new LookupOp(table, null);
    }

    private void paintElevation(Graphics2D g, float f, Rectangle bounds, int margin, D20PreferenceModel_Units units) {

        // Anchors the label a quarter margin in from the cell's bottom-right corner: a 48 pixel
        // margin gives m2 = 24 and x = right edge - 24 + 12.
        int m2 = margin / 2;
        int x = bounds.x + bounds.width - m2;
        int y = bounds.y + bounds.height - m2;

        x += m2 / 2;
        y += m2 / 2;

        // Font size is half the margin, so the badge scales with zoom.
        Font font = D20LF.F.attack().deriveFont(margin / 2f);

        // The elevation is truncated to a whole number before formatting, so 7.9 shows as 7.
        String label = units.formatUnits((int) f);

        // A translucent black box sized to the label keeps the light blue text readable on any
        // portrait.
        g.setColor(new Color(0, 0, 0, 200));
        Rectangle r = JAdvImageFactory.getLabelRect(x, y, label, font);
        g.fillRect(r.x, r.y, r.width, r.height);

        JAdvImageFactory.paintLabel(g, x, y, label,
                                    font,
                                    new Color(150, 150, 255, 200));
    }

    /* Larger size codes get a thicker border. */
    private float computeStrokeWidth(int margin, byte size) {
        // Size codes 0 to 3 divide the margin by 48, 40, 32 and 24, and every other code by 16;
        // the integer division comes before the 1 pixel floor, so a 48 pixel margin gives 1 for
        // code 0 and 3 for code 4 or above.
        final float strokeBorderWidth;
        switch (size) {
            case 0:
                strokeBorderWidth = Math.max(1, margin / 48);
                break;
            case 1:
                strokeBorderWidth = Math.max(1, margin / 40);
                break;
            case 2:
                strokeBorderWidth = Math.max(1, margin / 32);
                break;
            case 3:
                strokeBorderWidth = Math.max(1, margin / 24);
                break;
            default:
                strokeBorderWidth = Math.max(1, margin / 16);
        }
        return strokeBorderWidth;
    }

    private void appendHitPoints(HTMLTooltip tip) {
        tip.dd().append("HP ").append(_template.getHP()).append(" / ").append(_template.getHPMax());
    }

    private void appendArmorClass(AbstractApp app, HTMLTooltip tip) {
        CreatureTemplate cin = getTemplate();

        // Combines the template's base values with the effect modifiers currently on the creature;
        // the modified and raw totals below both come from this object.
        EffectModifierAC fin = EffectModifiers.getFinalACModifiers(this);
        ArmorClassModifiers acMods = new ArmorClassModifiers(cin, fin);

        int normalFin = acMods.resolveNormal_Modified();
        int touchFin = acMods.resolveTouch_Modified();
        int flatFin = acMods.resolveFlat_Modified();

        // Custom defenses are listed only when the app defines them; names, raw values and effect
        // modifiers are matched by index, so the template and modifier arrays must be at least as
        // long as the names array.
        if (null != app.accessCustomDefense()) {
            String[] names = app.accessCustomDefense();
            short[] raw = cin.getCustomDefense();
            EffectScoreModifier[] customMods = fin.getCustomModifier();
            boolean anyShown = false;
            for (int looper = 0; looper < names.length; looper++) {
                int result = raw[looper] + customMods[looper].getModifier();
                String name = names[looper];
                // An entry is shown when an effect changes it or when it has a name, and an
                // asterisk marks a changed value.
                if (result != raw[looper] || !name.isEmpty()) {
                    if (anyShown)
                        tip.append(", ");
                    anyShown = true;
                    tip.append(name + " ").bold(result);
                    if (result != raw[looper])
                        tip.append('*');
                }
            }
            // The line break is appended whenever custom defenses exist, even if no entry was
            // shown.
            tip.append("<br>");
        }

        tip.append("AC ").bold(normalFin);
        // Each total gets an asterisk when effects move it away from its raw value.
        if (normalFin != acMods.resolveNormal_Raw())
            tip.append('*');
        tip.append(", touch ").bold(touchFin);
        if (touchFin != acMods.resolveTouch_Raw())
            tip.append('*');
        tip.append(", flat ").bold(flatFin);
        if (flatFin != acMods.resolveFlat_Raw())
            tip.append('*');

        tip.br();

        appendArmorModifiers(tip, acMods);
    }

    private void appendArmorModifiers(HTMLTooltip tip, ArmorClassModifiers acMods) {
        ArrayList<String> arr = new ArrayList<String>();
        acMods.resolveNormal_Modified();
        // Only non-zero parts are listed, in this fixed order; with every part at zero the text
        // reads "no modifiers".
        addModifierText(acMods.accessSize(), arr, "size");
        addModifierText(acMods.accessDex(), arr, "Dex");
        addModifierText(acMods.accessDeflection(), arr, "deflection");
        addModifierText(acMods.accessArmor(), arr, "armor");
        addModifierText(acMods.accessShield(), arr, "shield");
        addModifierText(acMods.accessNatural(), arr, "natural");
        addModifierText(acMods.accessEnhancement(), arr, "enhancement");
        addModifierText(acMods.accessLuck(), arr, "luck");
        addModifierText(acMods.accessNoname(), arr, "unnamed");

        if (!arr.isEmpty()) {
            String formatList = ObjectLibrary.formatList(arr, ", ");
            tip.italic(formatList);
        } else {
            tip.append("no modifiers");
        }
    }

    /**
     * Formats one part as signed text, for example +2 size or -1 Dex; a zero value adds nothing.
     */
    private static void addModifierText(int mod, ArrayList arr, String trail) {
        if (mod != 0) {
            StringBuffer sb = new StringBuffer();
            if (mod > 0)
                sb.append('+');
            sb.append(mod);
            sb.append(' ');
            sb.append(trail);
            arr.add(new String(sb));
        }
    }

    private void appendAbilities(HTMLTooltip tip) {
        _template = getTemplate();

        tip.dt().bold("<b>Abilities</b>");

        int maxScores = D20Rules.Ability.FULL_NAMES.length;
        // Walks every ability index in D20Rules.Ability order, one dd entry each.
        for (byte ii = 0; ii < maxScores; ii++) {
            tip.dd();

            int score = _template.getAbility(ii);
            // -127 marks an ability the creature does not have
            boolean hasAbility = score != CreatureTemplate.NO_ABILITY;
            if (hasAbility) {
                byte mods = _template.getAbilityMods(ii);
                // The shown score includes the template's ability modifiers, marked with an
                // asterisk when they are non-zero, and the bonus in brackets comes from that
                // modified score.
                score += mods;
                tip.bold(score);
                if (mods != 0)
                    tip.append('*');
            } else {
                // A missing ability shows as "-" both for the score and for the bonus.
                tip.bold("-");
            }

            tip.append(' ');
            tip.append(D20Rules.Ability.getFullName(ii));

            tip.append(" (");
            if (hasAbility) {
                int mod = D20Rules.Ability.getMod(score);
                if (mod >= 0)
                    tip.append('+');
                tip.append(mod);
            } else {
                tip.append('-');
            }
            tip.append(')');
        }
    }

    private void appendQualities(AbstractApp app, HTMLTooltip tip) {
        tip.dt().bold("Qualities");

        tip.dd().append(D20Rules.Size.getName(_template.getSize()));
        // Speed comes from the template's legacy speed and is formatted in the app's units.
        tip.dd().append("Movement ").append(app.formatUnits(_template.accessSpeeds().accessLegacySpeed()));
        tip.dd().append("BAB ").append(_template.getClasses().resolveBAB(app, _template));
    }

    private void appendAnnotation(HTMLTooltip tip) {
        String quick = _template.getQuickNotes();
        // Nothing is added, not even the heading, when the notes are null or empty.
        if (null != quick && quick.length() > 0) {
            tip.dt().bold("Annotation");
            tip.dd().append(quick);
        }
    }

    private void appendEffects(HTMLTooltip tip) {
        List<GenericEffectModel> effects = getEffects();
        // Lists effect names separated by commas, with none after the last; null or empty adds
        // nothing.
        if (null != effects && !effects.isEmpty()) {
            tip.br();
            for (Iterator<GenericEffectModel> iterator = effects.iterator(); iterator
                    .hasNext(); ) {
                GenericEffectModel effect = iterator.next();
                tip.append(effect.getName());
                if (iterator.hasNext())
                    tip.append(", ");
            }
        }
    }

    public String declareConsole(AbstractApp app) {
        HTMLTooltip tip = new HTMLTooltip();
        // onDL and offDL bracket the definition list, so every dt and dd section must be appended
        // between them.
        tip.onDL();

        tip.dt().bold("Hit Points");
        appendHitPoints(tip);

        tip.dt().bold("Armor Class").dd();
        appendArmorClass(app, tip);

        appendAbilities(tip);

        appendQualities(app, tip);

        appendAnnotation(tip);

        tip.offDL();

        return tip.conclude();
    }

    public String declareTooltip(AbstractApp app) {
        HTMLTooltip tip = new HTMLTooltip();

        tip.bold(_template.getName());
        tip.append("   ");

        String owner = getOwner();
        // A null owner is shown as Judge, matching the owner field's meaning; this local shadows
        // the field.
        tip.italic(null == owner ? "Judge" : owner);
        tip.append(" ID #").append(getUIN());

        tip.br();

        // Users for whom isActionable returns false see only the header and statuses; all other
        // details are withheld.
        if (isActionable(app.accessUsername())) {

            // Paint Hit Points
            appendHitPoints(tip);
            tip.br();

            // Paint Armor Class
            appendArmorClass(app, tip);

			/* Quick notes. */
            String quick = _template.getQuickNotes();
            if (null != quick && quick.length() > 0) {
                tip.br();
                tip.append(quick);
            }

            appendLabel(tip, _template.getTopLabel(), "Top");
            appendLabel(tip, _template.getBottomLabel(), "Bottom");

			/* Paint Statuses. */
            appendStatusIcons(tip, _template.accessStatusList(), app.accessBinder_Status());

            /* Present overlying effects. */
            appendEffects(tip);

        } else {
			/* Paint Statuses. */
            appendStatusIcons(tip, _template.accessStatusList(), app.accessBinder_Status());
        }
        return tip.conclude();
    }

    private static void appendLabel(HTMLTooltip tip, CreatureLabel cl, String prefix) {
        CreatureLabel.Mode mode = cl.getMode();
        // Labels whose mode carries no text are left out of the tooltip.
        if (mode.hasText) {
            tip.br().append(prefix).append(" Label: ").append(cl.getCustom()).append(" (")
                    .append(mode.toString()).append(')');
        }
    }

    public ArrayList<DeclaredCreatureAttack> resolveAllAttacks(AbstractApp app) {
        ArrayList<CreatureAttack> known = _template.getAttacks();
        ArrayList<DeclaredCreatureAttack> working = new ArrayList<DeclaredCreatureAttack>(known.size());

        CreatureTemplate_Classes classes = _template.getClasses();

        // Each attack always yields an entry with index 0; cascading attacks also yield one extra
        // entry per 5 points of BAB above 5, up to index 3.
        for (CreatureAttack attack : known) {
            working.add(new DeclaredCreatureAttack(attack, 0, this));

            if (attack.isAttackCascading()) {
                int bab = classes.resolveBAB(app, _template);

                int index = 0;
                // With BAB 16 the loop adds indexes 1, 2 and 3 (BAB 11, 6, 1), four entries in
                // all; BAB 6 adds only index 1, and BAB 5 or less adds none.
                while (bab > 5 && ++index < 4) {
                    working.add(new DeclaredCreatureAttack(attack, index, this));
                    bab -= 5;
                }
            }
        }

        return working;
    }

    /**
     * Keeps input order; every element must be non-null, or getUIN throws a NullPointerException.
     */
    static public long[] toArrayByUIN(AbstractCreatureInPlay[] extracted) {
        long[] uins = new long[extracted.length];
        for (int ii = 0; ii < extracted.length; ii++)
            uins[ii] = extracted[ii].getUIN();
        return uins;
    }

    static public LinkedList<Long> byUIN(List<AbstractCreatureInPlay> dragged) {
        LinkedList<Long> pasted = new LinkedList<Long>();
        if (null != dragged) {
            for (AbstractCreatureInPlay cip : dragged) {
                // Inserting at the front reverses the order, so [a, b, c] yields UINs for [c, b,
                // a]; a null list gives an empty result.
                pasted.add(0, cip.getUIN());
            }
        }
        return pasted;
    }

    public List<String> getStatusList() {
        return _template.accessStatusList();
    }

    public boolean hasStatus(String name) {
        return _template.hasStatus(name);
    }

    public void addStatus(String status) {
        // The request is logged even when it changes nothing; the check below keeps a status from
        // being stored twice.
        LoggingManager.info(AbstractCreatureInPlay.class, getName() + " add status " + status + ".");

        if (!_template.hasStatus(status))
            _template.addStatus(status);
    }

    public void removeStatus(String status) {
        LoggingManager.info(AbstractCreatureInPlay.class, getName() + " remove status " + status + ".");

        if (_template.hasStatus(status))
            _template.removeCreatureStatus(status);
    }


    public void paintStatus(Graphics2D g, CreatureStatusBinder bind, Rectangle bounds, int cellSideLength,
                            int maxIconsPerSide, ImageObserver o) {

		/* Compute the size for the icons. */
        int cap = 32;
        // Divides the cell side, less a 2 pixel gap around each icon, by the icon count, capped at
        // 32: a 48 pixel side with a count of 4 gives (48 - 10) / 4 = 9.
        int iconSize = Math.min(cap, (cellSideLength - (2 * (maxIconsPerSide + 1))) / maxIconsPerSide);

        // Icons sit in one row 2 pixels above the bottom of the cell.
        int iy = (bounds.y + bounds.height) - iconSize - 2;

        int drawingWidth = iconSize + 2;

		/* Resolve the width of the area rendered */
        List<String> statusList = _template.accessStatusList();
        // Each icon takes its size plus 2, with 2 more at the end; three 9 pixel icons need 35
        // pixels, which on a 48 pixel cell leaves a trim of 6 on each side to centre the row.
        int estimatedWidth = (statusList.size() * (iconSize + 2)) + 2;

		/* Trim the width so that it will center. */
        int trim = 0;
        if (bounds.width > estimatedWidth) {
            trim = (bounds.width - estimatedWidth) / 2;
        }

		/* Smooth the scaled icons. */
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        int padding = 2;
        int ix = bounds.x + padding + trim;
        for (Iterator<String> iterator = statusList.iterator(); iterator.hasNext(); ) {
            String statusString = iterator.next();

            // True when this icon leaves no room for another full icon before the right edge.
            boolean lastIcon = ix + iconSize + padding + iconSize >= bounds.x + bounds.width;

            final Image icon;
            // When the row is full and statuses remain, the "more" icon takes this slot and
            // drawing stops, so overflow is shown by one marker instead of being cut off.
            if (lastIcon && iterator.hasNext()) {
                icon = CreatureStatusBinder.getMoreStatusIcon().getImage();
            } else {
                icon = bind.accessIcon(statusString).getImage();
            }

            g.drawImage(icon, ix, iy, ix + iconSize, iy + iconSize, 0, 0, icon.getWidth(o), icon.getHeight(o), o);

            ix += drawingWidth;

            if (lastIcon) {
                break;
            }
        }
    }

    /**
     * Builds one table row per status, with a 32 by 32 image from the binder's file and the status
     * name; when the binder has no file, the src is just "file:".
     */
    private void appendStatusIcons(HTMLTooltip tip, List<String> statusList, CreatureStatusBinder bind) {
        if (statusList.size() > 0) {
            tip.br();
            tip.append("<table>");
            for (String statusString : statusList) {
                tip.append("<tr><td>");

                File statusIconFile = bind.accessFile(statusString);

                tip.append("<img src=\"file:");
                if (null != statusIconFile)
                    tip.append(statusIconFile.getAbsolutePath());
                tip.append("\"");
                tip.append(" width=\"").append(32L).append("\"");
                tip.append(" height=\"").append(32L).append("\"");
                tip.append("/></td>");
                tip.append("  <td style=\"vertical-align: middle\">");
                tip.append(statusString);
                tip.append("</td></tr>");
            }
            tip.append("</table>");
        }
    }

    @Override
    public String toString() {
        // Shows the template name and the UIN, for example AbstractCreatureInPlay Goblin [42].
        return "AbstractCreatureInPlay " + _template.getName() + " [" + getUIN() + "]";
    }
}
