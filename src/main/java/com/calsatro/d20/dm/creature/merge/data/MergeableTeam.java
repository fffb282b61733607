/*
 * Shows a template's team byte as the team name with a 12 by 12 icon filled in the team's color.
 * The raw byte is stored unchanged.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

final class MergeableTeam extends MergeableLabeledValue<Byte> {

	@Override
	protected String peekLabelText() {
		return "Team";
	}

	@Override
	protected String formatData(Byte data) {
		String teamName = D20LF.Team.name(data);
		// The "No Border" team shows empty text, but updateContentMore still sets its color icon.
		if ("No Border".equals(teamName))
			return "";

		return teamName;
	}

	@Override
	Byte peekData(CreatureTemplate template) {
		return template.getTeam();
	}

	@Override
	void pokeData(CreatureTemplate template, Byte data) {
		template.setTeam(data);
	}

	@Override
	protected JLabel buildLabel() {
		JLabel label = LAF.Label.right("");
		label = D20LF.F.goBold(label);
		// Puts the text to the left of the icon on a right-aligned bold label.
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		return label;
	}

	@Override
	protected void updateContentMore(JLabel valueC, Byte data) {
		Color c = D20LF.Team.color(data);
		BufferedImage image = JAdvImageFactory.newFilled(12, 12, c);
		valueC.setIcon(new ImageIcon(image));
	}

}
