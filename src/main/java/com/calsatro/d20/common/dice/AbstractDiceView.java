/*
 * Builds a dice roller panel in which every control ends in roll, which asks the subclass's
 * performRoll for a number and writes it into labels held by the outer class. The inner panels
 * share state with the outer view: ResultPanel and TotalPanel create the result, title and total
 * labels in their constructors, lastDice holds the most recent Dice so the result can be clicked
 * to roll again, and the track checkbox sets updateTotal. Each standard die button rolls its own
 * fixed single die. The custom row builds a new Dice from its three fields on every roll.
 */
package com.calsatro.d20.common.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.button.ButtonFactory;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.AdjustableViewportPanel;
import com.lorbenix.jadvanced.panel.ClearPanel;
import com.lorbenix.jadvanced.panel.PalettePanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dice roller palette: a result display, a running total, the standard dice buttons, and a custom
 * count/sides/modifier row.
 */
public abstract class AbstractDiceView extends PalettePanel {
    /**
     * The three labels are created by the ResultPanel and TotalPanel constructors, not here, and
     * stay null until buildContent has run.
     */
    private JLabel resultLabel;
    private JLabel titleLabel;
    private JLabel totalLabel;
    /**
     * Stays null until the first roll, which is why ResultPanel checks it before rolling again.
     */
    private Dice lastDice;
    /**
     * Defaults to false, so a new view shows results without adding them to the total.
     */
    private boolean updateTotal;

    public AbstractDiceView() {
        // This runs inside the superclass constructor chain, before any subclass field
        // initializers or constructor body, so an override of buildContent must not depend on
        // subclass state.
        buildContent();
    }

    /**
     * ResultPanel and TotalPanel must be built first, because their constructors assign the labels
     * that roll writes to.
     */
    protected void buildContent() {
        JPanel resultPanel = PanelFactory.newClearPanel();
        resultPanel.add(new ResultPanel(), BorderLayout.CENTER);
        resultPanel.add(new TotalPanel(), BorderLayout.EAST);

        // PAGE_AXIS stacks the result row, the standard dice and the custom row from top to
        // bottom, in the order they are added below.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setBackground(D20LF.C.background());

        add(resultPanel);
        add(buildContent_StandardDice());
        add(new CustomDicePanel());
    }

    public String getTitle() {
        return "Roller";
    }

    /**
     * One button per standard die, shown in a viewport 250 pixels wide that keeps its natural
     * height.
     */
    protected Component buildContent_StandardDice() {
        // The order of this array sets the order of the buttons from left to right.
        int[] sideList = {4, 6, 8, 10, 12, 20, 100};

        JPanel palette = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        for (int idx = 0; idx < sideList.length; idx++)
            palette.add(new DiceButton(sideList[idx]));

        AdjustableViewportPanel viewportPanel = new AdjustableViewportPanel(palette);
        viewportPanel.setOpaque(false);
        viewportPanel.setDeltaX(35);
        viewportPanel.setPreferredSize(new Dimension(250, viewportPanel.getPreferredSize().height));

        return viewportPanel;
    }

    /**
     * Scales the die image to the given size. For example, sides 20 loads "dice/d20.gif".
     */
    private ImageIcon newDiceIcon(int sides, Dimension size) {
        // The die's side count picks the file name, so every value in sideList needs a matching
        // image.
        String imagePath = D20LF.Pth.img() + "dice/d" + Integer.toString(sides) + ".gif";
        Image src = new ImageIcon(imagePath).getImage();

        BufferedImage buffy = JAdvImageFactory.newImageARGB(size.width, size.height);
        Graphics2D gfx = (Graphics2D) buffy.getGraphics();
        // The destination rectangle ends one pixel past the buffer on each far edge, so the scaled
        // source fills the buffer to its edges and the extra row and column are clipped.
        gfx.drawImage(src, 0, 0, size.width + 1, size.height + 1, 0, 0, src.getWidth(AbstractDiceView.this), src.getHeight(AbstractDiceView.this), AbstractDiceView.this);
        return new ImageIcon(buffy);
    }

    /**
     * Subclasses decide how a Dice becomes a number. roll only displays that number and adds it to
     * the total.
     */
    protected abstract int performRoll(Dice diceCast);

    /**
     * Shows the result and the dice used, remembers the dice for re-rolling, and adds the result
     * to the total only while tracking is on.
     */
    protected void roll(Dice dice) {
        int result = performRoll(dice);
        String resultText = Integer.toString(result);

        this.resultLabel.setText(resultText);

        if (this.updateTotal) {
            int currentTotal;
            try {
                // The running total is kept only as label text and is parsed back here. For
                // example, a total of "7" and a result of 5 gives "12".
                currentTotal = Integer.parseInt(this.totalLabel.getText());
            } catch (NumberFormatException e) {
                // Text that does not parse as a number is treated as a total of 0, so accumulation
                // starts again from the result.
                currentTotal = 0;
            }

            this.totalLabel.setText(Integer.toString(currentTotal + result));
        }

        // The title shows the dice in Dice.toString form, for example "3d6" or "d20".
        this.titleLabel.setText(dice.toString());
        this.lastDice = dice;
    }

    /**
     * Custom roll row laid out as count "d" sides "+" modifier. Enter in any field, or any button
     * in the row, rolls.
     */
    private class CustomDicePanel extends JPanel {
        private JTextField countField;
        private JTextField sidesField;
        private JTextField modField;

        private CustomDicePanel() {
            int fontSize = 16;

            setOpaque(false);
            setLayout(new FlowLayout());

            // The defaults "3", "6" and "0" start the row as 3d6 with no modifier.
            this.countField = buildContent_Field("3", fontSize);
            add(this.countField);

            // The "d" and "+" labels are buttons built by buildContent_Button, so clicking them
            // also rolls the custom dice.
            add(buildContent_Button("d", fontSize));

            this.sidesField = buildContent_Field("6", fontSize);
            add(this.sidesField);

            add(buildContent_Button("+", fontSize));

            this.modField = buildContent_Field("0", fontSize);
            add(this.modField);

            add(LAF.Button.common(new AbstractAction("Roll") {
                public void actionPerformed(ActionEvent arg0) {
                    // getDice reads the fields on each click, so edits take effect without any
                    // extra step.
                    roll(getDice());
                }
            }));
        }

        protected JTextField buildContent_Field(String defval, int fontSize) {
            JTextField textField = D20LF.T.fieldNonNegInt(defval, fontSize);
            textField.addKeyListener(new KeyPressedAdapter() {
                public void pressedEnter() {
                    roll(getDice());
                }
            });
            return textField;
        }

        /**
         * For example, fields "3", "6", "0" give a Dice equal to 3d6.
         */
        protected Dice getDice() {
            // Count and sides treat "0" as missing and use defaults of 1 and 6. The modifier
            // passes true, so it accepts "0". For example, empty count and sides fields give 1d6
            // and are rewritten as "1" and "6".
            int count = readField(this.countField, 1, false);
            int sides = readField(this.sidesField, 6, false);
            int mod = readField(this.modField, 0, true);

            return new Dice(count, sides, mod);
        }

        /**
         * Empty input, or "0" when zero is not allowed, is replaced by epsil and written back into
         * the field. So a count of "0" becomes 1, but a modifier of "0" stays 0.
         */
        private int readField(JTextField field, int epsil, boolean includeZero) {
            String input = field.getText();
            if (input.length() == 0 || (input.equals("0") && !includeZero)) {
                field.setText(Integer.toString(epsil));
                return epsil;
            } else
                return Integer.parseInt(input);
        }

        protected Component buildContent_Button(String text, int fontSize) {
            JButton button = ButtonFactory.newTextButton(text, D20LF.F.common(fontSize));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    roll(getDice());
                }
            });
            return button;
        }
    }

    private class DiceButton extends JButton {
        private final Dice dice;

        private DiceButton(int sides) {
            // The icon is built before the button's own fields are set, through the outer view's
            // newDiceIcon at a fixed 28 by 28 pixels.
            super(AbstractDiceView.this.newDiceIcon(sides, new Dimension(28, 28)));

            // Standard dice never carry a modifier, so the tooltip reads like "d8".
            this.dice = new Dice(1, sides);

            setMargin(new Insets(0, 0, 0, 0));
            setFocusPainted(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setToolTipText(this.dice.toString());

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Each click passes this same Dice instance, so lastDice may point at a
                    // button's own dice.
                    roll(DiceButton.this.dice);
                }
            });
        }
    }

    /**
     * Clicking the result repeats the last roll. It does nothing before the first roll.
     */
    private class ResultPanel extends JButton {
        private ResultPanel() {
            // These assignments are what roll writes to. Both labels show "-" until the first
            // roll.
            AbstractDiceView.this.resultLabel = D20LF.T.labelCommon("-", 40);
            AbstractDiceView.this.titleLabel = D20LF.T.labelCommon("-", 12);

            setOpaque(false);
            setLayout(new BorderLayout());
            add(AbstractDiceView.this.titleLabel, "North");
            add(AbstractDiceView.this.resultLabel, "Center");
            // Without a border, the button looks like two plain labels but still fires clicks.
            setBorder(null);

            setCursor(new Cursor(Cursor.HAND_CURSOR));

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (AbstractDiceView.this.lastDice != null)
                        roll(AbstractDiceView.this.lastDice);
                }
            });
        }
    }

    /**
     * Running total with a tracking checkbox. Clicking the total resets it to 0.
     */
    private class TotalPanel extends ClearPanel {
        private String title;

        private TotalPanel() {
            // Starting at "0" means the first parse in roll succeeds.
            AbstractDiceView.this.totalLabel = D20LF.T.labelCommon("0", 24);

            JButton totalButton = new JButton();
            totalButton.setBorder(null);
            totalButton.setOpaque(false);
            totalButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            totalButton.setLayout(new BorderLayout());
            totalButton.add(AbstractDiceView.this.totalLabel, "Center");

            totalButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Reset only changes the text and leaves updateTotal as it is, so tracking
                    // goes on from 0.
                    AbstractDiceView.this.totalLabel.setText("0");
                }
            });

            JPanel totalPanel = PanelFactory.newClearPanel();
            totalPanel.setBorder(D20LF.Brdr.titled("Total"));
            totalPanel.add(totalButton, "Center");

            add(buildContent_Track(), BorderLayout.WEST);
            add(totalPanel, BorderLayout.CENTER);

            // Fixes the width at 110 pixels and keeps the panel's natural height.
            setPreferredSize(new Dimension(110, getPreferredSize().height));
        }

        protected Component buildContent_Track() {
            JCheckBox trackBox = new JCheckBox();
            trackBox.setMargin(new Insets(0, 0, 0, 0));
            trackBox.setOpaque(false);
            trackBox.setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
            trackBox.setFont(D20LF.F.common(8.0F));
            trackBox.setToolTipText("Update total");
            // updateTotal starts false, so totals only accumulate after this box is checked.
            trackBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    AbstractButton source = (AbstractButton) event.getSource();
                    // The checkbox state is read from the event source each time, so updateTotal
                    // always matches the box after a click.
                    AbstractDiceView.this.updateTotal = source.isSelected();
                }
            });

            JPanel boxPanel = PanelFactory.newClearPanel();
            boxPanel.add(trackBox, BorderLayout.NORTH);

            return boxPanel;
        }
    }
}
