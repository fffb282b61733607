/*
 * Builds the first map-creation step: buttons for an image from file, an image from the clipboard
 * or an empty map, beside a pixels-per-square field and a width/height editor. Every source button
 * runs through AbstractMapAction. That class validates input into _wrp._def with captureInput and
 * only then calls commit; a UserVisibleException from captureInput skips commit and is shown to
 * the user. Image sources store the pixels per square and load the image through a BlockerControl
 * before handing it to enterModeConfigureMap. The empty map stores the dimensions and enters that
 * mode with no image.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class MapTypeArea extends JComponent
{
	private static final String FILE_MAP_ACTION_NAME = FileMapAction.class.getName();
	
	private final CreateMapReduxWRP _wrp;
	
	MapTypeArea(CreateMapReduxWRP wrap)
	{
		_wrp = wrap;
		
		Action[] sources = new Action[] { 
				new FileMapAction(), //
				new ClipboardMapAction(), //
				new EmptyMapAction() };
		
		final JComponent mainPanel = LAF.Area.clear(new GridBagLayout());
		final GridBagConstraints gc = new GridBagConstraints();
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.insets=new Insets(0, 0, 2, 2);
		gc.gridx=0;
		gc.gridy=0;
		// Row 0 is a heading across both columns. The GridBagConstraints object is reused, so each
		// later field change persists until it is reset.
		gc.gridwidth=2;
		mainPanel.add(LAF.Label.left("Choose the Map Source:"), gc);

		gc.gridwidth=1;
		// Source buttons fill column 0, rows 1 to 3, in array order: file, clipboard, empty.
		for(int index=0;index<sources.length;index++)
		{
			gc.gridy=index+1;
			mainPanel.add(LAF.Button.commonHuge(sources[index]),gc);
		}
		
		_fieldPixels = D20LF.T.fieldNonNegInt(Integer.toString(wrap._def.getPixelsPerCell()), 18);
		final JComponent comp = Box.createHorizontalBox();
		comp.add(LAF.Label.left("} Pixels / Square"));
		comp.add(Box.createHorizontalStrut(6));
		comp.add(_fieldPixels);
		gc.gridx=1;
		gc.gridy=1;
		// Spans rows 1 and 2, beside the two image buttons that use the pixels value.
		gc.gridheight=2;
		mainPanel.add(comp, gc);
		
		_vcDim = new DimensionVC(wrap._def);
		final JComponent comp2 = Box.createHorizontalBox();
		comp2.add(LAF.Label.left("- "));
		comp2.add(_vcDim.buildView());
		addDimensionListeners();
		gc.gridy=3;
		// Back to one row: the dimension editor sits in row 3, beside the Empty Map button that
		// reads it.
		gc.gridheight=1;
		mainPanel.add(comp2, gc);
		
		gc.gridx=0;
		gc.gridy=4;
		mainPanel.add(LAF.Label.common(" "), gc);
		
		final Action oldWizard = new AbstractAction("Old Map Creation")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Closes this window before opening the CreateMapWRP dialog on the main frame.
				_wrp.disposeWindow();
				new CreateMapWRP(_wrp._dm).showDialog(_wrp._dm.accessFrame());
			}
		};
		gc.gridy=5;
		mainPanel.add(LAF.Button.commonHuge(oldWizard), gc);
		gc.gridx=1;
		mainPanel.add(LAF.Label.left(" (Temporary Access)"), gc);

		
		setLayout(new BorderLayout(0, 16));
		add(mainPanel, BorderLayout.CENTER);
	}
	
	private final DimensionVC _vcDim;
	private final JTextField _fieldPixels;
	
	
	private void addDimensionListeners()
	{
		final ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pressing Enter in either dimension field runs a fresh EmptyMapAction, the same
				// as clicking Empty Map.
				new EmptyMapAction().actionPerformed(e);
			}
		};
		
		_vcDim.peekTextDimW().addActionListener(listener);
		_vcDim.peekTextDimH().addActionListener(listener);
	}
	
	
	
	class ClipboardMapAction extends AbstractImageMapAction
	{
		ClipboardMapAction()
		{
			super("Image from Clipboard");
		}

		@Override
		protected final void commit()
		{
			new FromClipboardLogic();
		}
		
		private class FromClipboardLogic extends BlockerControl
		{
			FromClipboardLogic()
			{
				super(FromClipboardLogic.class, "Loading Image from Clipboard...", _wrp._blocker);

				startThread();
			}

			@Override
			protected void work()
			{
				try
				{
					final Image clipboardImage = D20LF.Dlg.chooseImageOnClipboard();
					// Overwrites any filename left from an earlier file import.
					_wrp._def.setImageFilename("");

					processImage(clipboardImage);
				}
				catch(UserVisibleException uve)
				{
					// Errors here are handled in work() itself; they do not pass through
					// AbstractMapAction.actionPerformed.
					D20LF.Dlg.showError(_wrp, uve);
				}
			}
		}
	}
	

	class FileMapAction extends AbstractImageMapAction
	{
		FileMapAction()
		{
			super("Image from File...");
		}

		@Override
		protected final void commit()
		{
			try
			{
				final File imageFile = D20LF.Dlg.showFileOpen( //
						_wrp._dm, //
						_wrp._blocker, //
						FILE_MAP_ACTION_NAME, //
						"Import", //
						null); //
				// A chosen file that does not exist is ignored silently. A cancelled chooser
				// throws UserCancelledException, which is suppressed below.
				if(imageFile.exists())
				{
					class FromFileLogic extends BlockerControl
					{
						FromFileLogic()
						{
							super(FromFileLogic.class, "Loading Image from File...", _wrp._blocker);

							startThread();
						}

						@Override
						protected void work()
						{
							try
							{
								final BufferedImage image = D20ImageUtil.loadImage(imageFile);
								// Stores the file name without its extension.
								_wrp._def.setImageFilename(FileLibrary.snipExtension(imageFile.getName()));

								processImage(image);
							}
							catch(UserVisibleException uve)
							{
								D20LF.Dlg.showError(_wrp, uve);
							}
						}
					}
					new FromFileLogic();
				}
			}
			catch(UserCancelledException uce)
			{// suppress
			}
		}
	}
	
	
	
	abstract class AbstractImageMapAction extends AbstractMapAction
	{
		AbstractImageMapAction(String barText)
		{
			super(barText);
		}
		
		@Override
		protected final void captureInput() throws UserVisibleException
		{
			// Validates the pixels field before any load starts; processImage later reads the
			// value back from _wrp._def.
			final int pps = ConfigureMapVC.acquirePPS(_fieldPixels);
			_wrp._def.setPixelsPerCell(pps);
		}
		
		protected final void processImage(Image img)
		{
			int pps = _wrp._def.getPixelsPerCell();
			
			_wrp.enterModeConfigureMap(img,pps);
		}
	}
	
	
	
	class EmptyMapAction extends AbstractMapAction
	{
		EmptyMapAction()
		{
			super("Empty Map");
		}

		@Override
		protected void captureInput() throws UserVisibleException
		{			
			final Dimension dimension = _vcDim.resolve();
			_wrp._def.setUnitsW(dimension.width);
			_wrp._def.setUnitsH(dimension.height);
		}
		
		@Override
		protected void commit()
		{
			// Both arguments are null, unlike the image sources; the dimensions were stored by
			// captureInput just before.
			_wrp.enterModeConfigureMap(null,null);
		}
	}
	
	
	abstract class AbstractMapAction extends AbstractAction
	{
		AbstractMapAction(String barText)
		{
			super(barText);
		}
		
		@Override
		public final void actionPerformed(ActionEvent e)
		{
			try
			{
				captureInput();
				commit();
			}
			catch(UserVisibleException uve)
			{
				D20LF.Dlg.showError(_wrp, uve);
			}
		}
		
		protected abstract void captureInput() throws UserVisibleException;
		
		protected abstract void commit();
	}
}
