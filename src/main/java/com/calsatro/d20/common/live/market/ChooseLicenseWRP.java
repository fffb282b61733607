/*
 * Modal window panel with a black background, titled "Choose License", with a clear filler panel
 * in its south region. selectedLicenseId returns the licenseId field, which is null.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JPanel;

final class ChooseLicenseWRP extends MGWindowReadyPanel
{
	private final Integer licenseId = null;
	
	ChooseLicenseWRP(List<LicenseDetails> details)
	{
		super();

		JPanel southFiller = PanelFactory.newClearPanel();

		setLayout(new BorderLayout());
		
		add(southFiller, BorderLayout.SOUTH);
		
		setOpaque(true);
		setBackground(Color.BLACK);
		
		setModal(true);
	}

	@Override
	public String getTitle()
	{
		return "Choose License";
	}
	
	Integer selectedLicenseId()
	{
		return licenseId;
	}
}
