/*
 * Builds a dialog body that lists the pieces of a downloaded, encrypted product file, lets the
 * user tick them, and starts their import into the campaign. provideContent lays out the table and
 * buttons and then starts InitLogic, a background task that decrypts the file with the DM's
 * content key into a GlavBall and fills the table with one row per file key. The Import button
 * stays disabled until that step sets glavBall. ImportAction gathers the ticked file keys, hands
 * them to ImportDownloadedContentLogic with the GlavBall and an optional file to delete, and then
 * restores the previous body.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.lf.BalancedCenterArea;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumnModel;

final class ImportContentArea implements BodyReplacer
{
	private final DM dm;
	private final File file;
	private final DownloadedContentGump gump;

	/**
	 * Written by the InitLogic worker thread and read on the event thread by ImportAction and the
	 * enable step, hence volatile; it stays null until decryption succeeds.
	 */
	private volatile GlavBall glavBall;

	private JButton importButton;
	private MultiSortTable table;
	private ImportContentTableModel tableModel;
	private JCheckBox deleteCheck;

	private final DownloadedProductInfo info;

	ImportContentArea(final DM dm,final DownloadedProductInfo info,final File file,final DownloadedContentGump gump)
	{
		this.dm=dm;
		this.info=info;
		this.file=file;
		this.gump=gump;
		this.glavBall=null;
	}
	
	@Override
	public JComponent provideContent() {
		// The table model and Import button must exist before InitLogic starts below, because its
		// last step writes to both.
		this.tableModel=new ImportContentTableModel();
		this.table=D20LF.Tbl.common();
		this.table.setModel(this.tableModel);

		TableColumnModel tcm=this.table.getColumnModel();
		// Column 0 holds the narrow selection marker, capped at 16 pixels, and column 1 is pinned
		// to exactly 116 pixels.
		tcm.getColumn(0).setMaxWidth(16);
		tcm.getColumn(1).setMinWidth(116);
		tcm.getColumn(1).setMaxWidth(116);

		JComponent panelActions=PanelFactory.newClearPanel(new FlowLayout());
		
		this.importButton=LAF.Button.ok(new ImportAction());
		// Disabled until InitLogic has loaded the file, so an import cannot start without a
		// decrypted GlavBall.
		this.importButton.setEnabled(false);
		panelActions.add(this.importButton);
		panelActions.add(LAF.Button.cancel(new CancelAction()));
		
		JComponent panelSelect=PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		
		panelSelect.add(LAF.Button.alternate(new SelectAllAction()));
		panelSelect.add(Box.createHorizontalStrut(2));
		panelSelect.add(LAF.Button.alternate(new SelectNoneAction()));
		
		this.deleteCheck=LAF.Check.dialog("Delete after import   ");
		// Starts from the saved deleteAfterImport preference, and each toggle writes that
		// preference and saves it at once.
		this.deleteCheck.setSelected(this.dm.accessPreferences().accessBoolean("deleteAfterImport"));
		this.deleteCheck.setToolTipText("Select this option to delete the downloaded file once the selected content is imported in to your Campaign");
		this.deleteCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent eA)
			{
				ImportContentArea.this.dm.accessPreferences().assignBoolean("deleteAfterImport",ImportContentArea.this.deleteCheck.isSelected());
				ImportContentArea.this.dm.savePreferences();
			}
		});
		JPanel panelDelete=LAF.Area.Floating.vertical(this.deleteCheck);

		BalancedCenterArea footer=new BalancedCenterArea(
				LAF.Area.Floating.vertical(panelSelect),
				panelActions,
				panelDelete);
		
		JLabel title=LAF.Label.dialog("Importing "+this.info.getName());
		PanelFactory.fixWidth(title,10);

		JComponent content=PanelFactory.newClearPanel(new BorderLayout(0,2));
		content.add(title,BorderLayout.NORTH);
		content.add(LAF.Area.sPane(this.table));
		content.add(footer,BorderLayout.SOUTH);

		content.setBorder(D20LF.Brdr.padded(4));

		this.table.addMouseListener(new Clicker());
		
		// The constructor starts the loading thread itself, so creating the object is enough to
		// begin decrypting.
		new InitLogic();
		
		return content;
	}
	
	private void restoreBody()
	{
		this.gump.bodyPanel().restoreBody();
	}

	/**
	 * Changes the row objects in place and then repaints, so the table shows the new state without
	 * a reload of the model.
	 */
	private void setAllSelected(boolean isSelected)
	{
		List<ImportableContent> content=this.tableModel.accessList();
		for (ImportableContent single : content)
			single.setSelected(isSelected);
		this.table.repaint();
	}

	private class SelectAllAction extends AbstractAction
	{
		private SelectAllAction()
		{
			super("Select All");
		}

		public void actionPerformed(ActionEvent eA)
		{
			setAllSelected(true);
		}
	}

	private class SelectNoneAction extends AbstractAction
	{
		private SelectNoneAction()
		{
			super("Select None");
		}

		public void actionPerformed(ActionEvent eA)
		{
			setAllSelected(false);
		}
	}

	private class CancelAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent eA)
		{
			restoreBody();
		}
	}

	private class ImportAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent eA)
		{
			if (null!=glavBall)
			{
				// A set, so each file key is passed once; for example, three rows with two ticked
				// give a set of two keys.
				Set<String> importables=new HashSet<String>();
				List<ImportableContent> contents=tableModel.accessList();
				for (ImportableContent single : contents)
					if (single.isSelected())
						importables.add(single.getFileKey());

				if (!importables.isEmpty())
				{
					// The downloaded file is passed only when deletion is requested; null tells
					// the import logic there is nothing to delete.
					File tempImportFile=ImportContentArea.this.deleteCheck.isSelected() ? file : null;
					new ImportDownloadedContentLogic(dm,glavBall,importables,tempImportFile,gump);

					restoreBody();
				}
				else
					D20LF.Dlg.showError(gump.blocker(),"Please select at least one item to import");
			}
			else
				LoggingManager.severe(ImportContentArea.class,"Glavball not available");
		}
	}

	/**
	 * Shows a "Loading..." blocker over the gump with a zero block delay while work runs on its
	 * own thread.
	 */
	private class InitLogic extends BlockerControl
	{
		private InitLogic()
		{
			super(InitLogic.class.getName(),"Loading...",gump.blocker(),false);
			super.setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work()
		{
			final List<ImportableContent> contents=new ArrayList<ImportableContent>();
			try
			{
				LoggingManager.debug(ImportDownloadedContentLogic.class,"Decrypting glavball: "+file.getAbsolutePath());
				String key=dm.getDLCKey();
				// A missing key is reported before any decryption is attempted and tells the user
				// to connect to the Marketplace first.
				if(null==key)
					throw new UserVisibleException("Your Key file is missing. Please connect to the Marketplace then try again.");
				byte[] data=CryptUtil.decrypt(file,key);
				glavBall=new GlavBall(data);
				
				List<String> fileKeys=glavBall.getFileKeys();
				for (String fileKey : fileKeys)
					contents.add(new ImportableContent(fileKey));
				
				LoggingManager.debug(ImportDownloadedContentLogic.class,"Found fileKeys: "+ObjectLibrary.formatCollection(fileKeys,", "));
			}
			catch(OutOfMemoryError oome)
			{
				MarketplaceContentLibrary.showOutOfMemoryOnImport(dm.accessFrame(),oome);
				restoreBody();
			}
			catch(UserVisibleException uve)
			{
				D20LF.Dlg.showError(ImportContentArea.this.dm.accessFrame(),uve);
				restoreBody();
			}
			catch(EOFException eof)
			{
				String message="The Product data file is unexpectedly empty.";
				D20LF.Dlg.showError(ImportContentArea.this.dm.accessFrame(),message);
				restoreBody();
			}
			catch(Exception exed20)
			{
				String message="Alas, you do not own this Content. Please try again "
						+"by restarting d20Pro with a different License. Otherwise you should "
						+"delete this copy and then visit the Marketplace to purchase and download this content.";
				LoggingManager.warn(ImportDownloadedContentLogic.class,message,exed20);
				D20LF.Dlg.showError(ImportContentArea.this.dm.accessFrame(),message);
				restoreBody();
			}

			// The model and button are updated through SwingSafe.runWait instead of straight from
			// the worker thread; Import is enabled exactly when glavBall was set.
			SwingSafe.runWait(new SafeRunnable("init") {
				@Override
				protected void safeRun()
				{
					tableModel.assignList(contents);
					importButton.setEnabled(null!=glavBall);
				}
			});
		}
	}

	/* --- === --- === TABLE SUPPORT === --- === --- */

	private class Clicker extends EliteMouseAdapter
	{
		@Override
		protected void leftReleased(MouseEvent e){
			Point p=e.getPoint();
			// The click point is mapped to a model row, so the right item toggles even when the
			// view order differs; a negative index means the click hit no row and is ignored.
			int rowI=table.modelRowAtPoint(p);
			if(rowI>=0){
				ImportableContent content=tableModel.accessRow(rowI);
				content.toggleSelected();
				table.repaint();
			}
		}
	}
}
