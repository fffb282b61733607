/*
 * Edits the MaxHeap entry of the launcher file d20Pro.prp through an OK/Cancel panel. A caller
 * gets an EditAction from buildEditAction, and running it builds a fresh panel. The constructor
 * fills a combo with heap sizes based on the JVM data model and physical memory, then
 * LoadMemoryLogic reads the current value on a background thread and preselects it. Pressing OK
 * checks the choice against physical memory and starts SaveMemoryLogic, which writes a .tmp copy
 * with the new line and swaps it in through a .stash file. The saved flag carries success back to
 * the action, which then runs the caller's callback.
 */
package com.calsatro.d20.common.options;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.format.MemoryFormatter;
import com.lorbenix.common.logging.LoggingManager;
import com.sun.management.OperatingSystemMXBean;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public final class MemoryViaLauncherWRP extends D20OKCancelReadyPanel
{
	/**
	 * The name is relative, so java.io.File resolves it against the process working directory;
	 * both the load and the save use this name.
	 */
	private static String configFile()
	{
		return "d20Pro.prp";
	}
	
	private static boolean configExists()
	{
		return new File(configFile()).isFile();
	}
	
	private static boolean isNsisLauncher()
	{
		// Boolean.parseBoolean gives true only for the text "true" in any letter case; an unset
		// property is null and yields false.
		return Boolean.parseBoolean(System.getProperty("NSISLauncher"));
	}
	
	/**
	 * The action is enabled only when the config file exists and the NSISLauncher property is
	 * true, decided once when the action is built; onsavedEvent may be null.
	 */
	public static Action buildEditAction(JComponent parent, SafeRunnable onsavedEvent)
	{
		return new EditAction(parent,onsavedEvent);
	}
	
	private static class EditAction extends AbstractAction
	{
		private final JComponent parent;
		private final SafeRunnable onSaved;
		
		private EditAction(JComponent parent, SafeRunnable onSaved)
		{
			super("Edit...");
			this.parent = parent;
			this.onSaved=onSaved;
			
			boolean enabled = configExists() && isNsisLauncher();
			setEnabled(enabled);
			
			String tt;
			if(enabled)
				tt = "Edit memory options for d20Pro";
			else
				tt = "Memory config not found. Please manage memory settings directly.";
				
			putValue(Action.SHORT_DESCRIPTION, tt);
		}
		
		/**
		 * Each run builds a new panel, so the options and the remembered value are reloaded from
		 * the file every time. saved is read after showDialog returns and is true only when
		 * SaveMemoryLogic replaced the file, so Cancel or a failed save never runs the callback.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			MemoryViaLauncherWRP panel = new MemoryViaLauncherWRP();
			panel.showDialog(this.parent);
			if(null!=this.onSaved && panel.saved)
				this.onSaved.run();
		}
	}
	
	/**
	 * Reports the heap limit of the running JVM, not the value stored in the config file, so after
	 * a save it changes only once the program restarts.
	 */
	public static String formatMemory()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Upper Memory Limit");
		sb.append(": ").append(MemoryView.formatUpperMemoryLimit());
		return sb.toString();
	}
	
	private static final String MAX_HEAP_PROPERTY = "MaxHeap";
	
	/**
	 * Set by LoadMemoryLogic from the file's MaxHeap line; stays null when that line is missing or
	 * cannot be parsed, which leaves the 512 MB default selected.
	 */
	private MemOption rememberedOption = null;
	
	private final JComboBox memoryCombo;
	
	private MemoryViaLauncherWRP()
	{
		MemOption[] options = buildOptions();
		this.memoryCombo = D20LF.Spcl.combo(options);
		
		// A single option means the data model was neither 32 nor 64 and only the Unknown
		// placeholder exists; disabling the combo makes selectedOption throw on OK.
		if(options.length<2)
			this.memoryCombo.setEnabled(false);
			
		String maximum;
		try
		{
			long maxMem = physicalMemory();
			maximum = MemoryFormatter.parse(maxMem);
		}
		catch (Exception e)
		{
			LoggingManager.warn(MemoryViaLauncherWRP.class, "Unable to determine physical memory.", e);
			// The label falls back to Unknown and the panel still opens.
			maximum = "Unknown";
		}
		
		Box memBox = Box.createHorizontalBox();
		memBox.setBorder(D20LF.Brdr.padded(4));
		memBox.add(LAF.Label.common("d20Pro will allocate at most "));
		memBox.add(this.memoryCombo);
			
		memBox.add(LAF.Label.common(" of " + maximum + " available physical memory."));
			
		this.blocker=D20LF.Spcl.blocker(memBox);
			
		add(this.blocker);
			
		// OK stays disabled until LoadMemoryLogic has read the file, so a save cannot start before
		// the current value is known.
		setEnabled_OK(false);
		
		// The task starts its own thread in its constructor, so the instance does not need to be
		// kept.
		new LoadMemoryLogic();
	}
	
	/**
	 * Throws instead of returning the placeholder, so a -1 size never reaches the memory check or
	 * the file.
	 */
	private MemOption selectedOption() throws UserVisibleException
	{
		if(!this.memoryCombo.isEnabled())
			throw new UserVisibleException("Memory settings are not available");
		
		return (MemOption) this.memoryCombo.getSelectedItem();
	}
	
	private static MemOption[] buildOptions()
	{
		LinkedList<MemOption> options = new LinkedList<MemOption>();

		// Any value other than "32" or "64", including null, leaves the list empty, and the
		// placeholder is added. On 64-bit the base sizes come from inside addExtendedOptions, so
		// they appear only once.
		final String arch = System.getProperty("sun.arch.data.model");

		if("32".equals(arch))
			addBaseOptions(options);

		if("64".equals(arch))
			addExtendedOptions(options);

		if(options.isEmpty())
			options.add(new MemOption());

		return options.toArray(new MemOption[options.size()]);
	}

	private static void addBaseOptions(LinkedList<MemOption> options)
	{
		// Fixed sizes in megabytes, offered whatever the physical memory is.
		options.add(new MemOption(256l));
		options.add(new MemOption(512l));
		options.add(new MemOption(784l));
		options.add(new MemOption(1024l));
	}

	private static void addExtendedOptions(LinkedList<MemOption> options)
	{
		//always include base options
		addBaseOptions(options);

		try
		{
			// If physical memory cannot be read, the catch below leaves only the four base sizes.
			final long maxMem = physicalMemory();

			// Example with 8 GB (8,589,934,592 bytes): the loop adds 1536, 2048 … 7680 MB,
			// thirteen options. 8192 MB equals physical memory, so it fails the strict less-than
			// test.
			final long incrementInMb = 512;

			//add options above the base options in 512 MB increments while below physical memory
			for(long nextValueInMb = 1024 + incrementInMb; toBytes(nextValueInMb) < maxMem; nextValueInMb += incrementInMb)
				options.add(new MemOption(nextValueInMb));
		}
		catch (Exception e)
		{
			LoggingManager.warn(MemoryViaLauncherWRP.class, "Unable to determine physical memory.", e);
		}
	}

	/**
	 * One selectable heap size in megabytes, with -1 marking the Unknown placeholder. equals
	 * compares only megabytes, which lets an option parsed from the file select the matching combo
	 * entry.
	 */
	private static final class MemOption
	{
		private final long megabytes;
		
		private MemOption()
		{
			this.megabytes=-1l;
		}
		
		private MemOption(long megabytes)
		{
			this.megabytes=megabytes;
		}
		
		@Override
		public String toString()
		{
			if(this.megabytes==-1l)
				return "Unknown";
			
			// Converts to bytes first for MemoryFormatter; for example, 512 becomes 536,870,912.
			return MemoryFormatter.parse(toBytes(this.megabytes));
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o instanceof MemOption)
				return this.megabytes==((MemOption)o).megabytes;
				
			return false;
		}
		
		private String toLine()
		{
			// The char operands join as text because the left side is a String: 784 gives
			// "MaxHeap=784m", the format parseOption reads back.
			return MAX_HEAP_PROPERTY+'='+this.megabytes+'m';
		}
	}
	
	private static long physicalMemory() throws UserVisibleException {
		try {
			// Casts to the com.sun.management bean to get total physical memory in bytes. Catching
			// Throwable turns a ClassCastException or a missing class into a UserVisibleException
			// that callers log or show.
			final OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
			return os.getTotalPhysicalMemorySize();
		} catch (Throwable t) {
			throw new UserVisibleException("Failed to determine physical memory", t);
		}
	}
	
	private static long toBytes(long megabytes)
	{
		// The arithmetic is done in long: 1024 MB gives 1,073,741,824 bytes.
		return megabytes * 1024l * 1024l;
	}
	
	private final BlockerView blocker;
	
	public String getTitle()
	{
		return "Memory Options";
	}

	@Override
	protected void recognizePressedOK() throws UserVisibleException
	{
		MemOption option = selectedOption();
		boolean tooMuchMem = false;
		try
		{
			final long physicalMem = physicalMemory();
			// Rejects any size at or above 90 % of physical memory. With 8 GB the limit is
			// 7,730,941,132.8 bytes, so 7168 MB (7,516,192,768) passes and 7680 MB (8,053,063,680)
			// is rejected.
			tooMuchMem= toBytes(option.megabytes)>=(physicalMem*.9);
		}
		catch (Exception e)
		{
			String warn = "Unable to determine physical memory.";
			LoggingManager.warn(MemoryViaLauncherWRP.class, warn, e);
			// Failing to read the physical memory only warns. The save goes ahead with the chosen option.
			D20LF.Dlg.showError(this, warn + " Please verify that your computer has at least "+option+" of RAM.");
		}
		if(tooMuchMem)
			throw new UserVisibleException("Not enough physical memory was detected. Please select a small value.");
		
		// OK is disabled before the save thread starts, so a second OK cannot start a concurrent
		// save; each failure path in SaveMemoryLogic enables it again.
		setEnabled_OK(false);
		
		new SaveMemoryLogic();
		
		// Closing the window is left to SaveMemoryLogic, which calls disposeWindow only after the
		// file was replaced.
		haltOKRecognition();
	}
	
	/**
	 * Reads the current MaxHeap value on a background thread behind the blocker, then applies it
	 * to the combo on the Swing thread.
	 */
	private class LoadMemoryLogic extends BlockerControl
	{
		LoadMemoryLogic()
		{
			super(LoadMemoryLogic.class, "Loading memory options...", blocker);
			
			startThread();
		}
		
		private MemOption parseOption(String line)
		{
			if(line.indexOf(MAX_HEAP_PROPERTY)!=-1)
			{
				LoggingManager.info(MemoryViaLauncherWRP.class, "Found: "+line);
				
				// Using lastIndexOf makes the value whatever follows the final '='; a line without
				// '=' or ending in it is rejected.
				int pos=line.lastIndexOf('=');
				if(pos==-1 || pos==line.length()-1)
				{
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Malformed property: "+line);
					return null;
				}
				
				String value = line.substring(pos+1);
				
				// A value with an m suffix is in megabytes, and any other value is taken as bytes.
				// "MaxHeap=1024m" yields 1024, and "MaxHeap=1073741824" yields 1073741824 /
				// 1048576 = 1024. A suffix such as g makes parseLong fail, so null is returned.
				boolean wasInMegs = value.endsWith("m");
				if(wasInMegs)
					value=value.substring(0,value.length()-1);
				
				try
				{
					long memSize = Long.parseLong(value);
					if(!wasInMegs)
						memSize=memSize/(1024l*1024l);
						
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Remembered value: "+memSize);
					return new MemOption(memSize);
				}
				catch (Exception e)
				{
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Malformed value: "+value);
					return null;
				}
			}
			else
				return null;
		}
		
		@Override
		protected void work()
		{
			try
			{
				String fileName = configFile();
				File file = new File(fileName);
				Scanner scan = null;
				try
				{
					scan = new Scanner(file);
					while(scan.hasNextLine())
					{
						final String line = scan.nextLine();
						// Only the first line that contains MaxHeap anywhere is used; the loop
						// stops there even if that line fails to parse.
						if(line.indexOf(MAX_HEAP_PROPERTY)!=-1)
						{
							LoggingManager.info(MemoryViaLauncherWRP.class, "Found: "+line);
							MemOption rememberedOption = parseOption(line);
							if(null!=rememberedOption)
								MemoryViaLauncherWRP.this.rememberedOption=rememberedOption;
							
							break;
						}
					}
				}
				finally
				{
					if(null!=scan)
						try
						{
							scan.close();
						}
						catch(Exception e)
						{
							LoggingManager.warn(LoadMemoryLogic.class, "Failed to close Scanner",e);
						}
				}
				
				// Reached only when the file opened, since a missing file makes the Scanner
				// constructor throw into the outer catch.
				setEnabled_OK(true);
				
				SwingSafe.runLater(new SafeRunnable(MemoryViaLauncherWRP.class.getName()+"Init")
				{
					@Override
					protected void safeRun()
					{
						// 512 MB is selected first as the default, then the remembered size
						// replaces it when the combo holds an equal option.
						memoryCombo.setSelectedItem(new MemOption(512l));
						
						if(null!=rememberedOption)
							memoryCombo.setSelectedItem(rememberedOption);
					}
				});
			}
			catch(Exception e)
			{
				// Any failure to read the file reports the error and closes the panel, so OK is
				// never left disabled on an open dialog.
				D20LF.Dlg.showError(MemoryViaLauncherWRP.this, "Failed to load Launcher file", e);
				disposeWindow();
			}
		}
	}
	
	/**
	 * Rewrites the config file on a background thread: it copies the file to a .tmp sibling with
	 * the MaxHeap line replaced, then swaps the copy in.
	 */
	private class SaveMemoryLogic extends BlockerControl
	{
		SaveMemoryLogic()
		{
			super(SaveMemoryLogic.class, "Saving memory options...", blocker);
			
			startThread();
		}
		
		/**
		 * Renames the original to a .stash sibling before moving the replacement in, so a failed
		 * second rename can put the original back. A stash left from an earlier run is deleted
		 * first, because File.renameTo may fail when the target exists.
		 */
		private void replaceFile(File beneficiary, File replacement) throws UserVisibleException
		{
			if(!replacement.isFile())
				throw new UserVisibleException("Missing replacement file: " + replacement.getAbsolutePath());
			
			// getParentFile is null for the bare relative name, and File(null, name) then acts
			// like File(name), so the stash lands in the working directory.
			File stash = new File(beneficiary.getParentFile(), beneficiary.getName()+".stash");
			if(stash.isFile())
			{
				try
				{
					FileLibrary.deleteOrThrow(stash);
				}
				catch (Exception e)
				{
					throw new UserVisibleException("Failed to delete: " + stash.getAbsolutePath());
				}
			}
			
			if(beneficiary.renameTo(stash))
			{
				if(replacement.renameTo(beneficiary))
				{
					LoggingManager.info(MemoryViaLauncherWRP.class, "Successfully updated: "+beneficiary.getAbsolutePath());
					
					// The new file is already in place, so a stash that cannot be deleted is only
					// logged.
					if(!stash.delete())
						LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to delete temp file: "+stash.getAbsolutePath());
				}
				else
				{
					LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to rename replacement:"+replacement.getAbsolutePath()+" to: "+beneficiary.getAbsolutePath());
					
					if(stash.renameTo(beneficiary)==false)
						LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to restore original from stash");
						
					throw new UserVisibleException("Failed to update memory options");
				}
			}
			else
			{
				LoggingManager.warn(MemoryViaLauncherWRP.class, "Failed to rename original to: "+stash.getAbsolutePath());
				
				// The original was never moved and stays intact; the .tmp copy is left on disk.
				throw new UserVisibleException("Failed to update memory options");
			}
		}
		
		@Override
		protected void work()
		{
			Scanner scan = null;
			BufferedWriter writer = null;
			File originalFile = null;
			File replacementFile = null;
			boolean isReady = false;
			try
			{
				String fileName = configFile();
				originalFile = new File(fileName);
				scan = new Scanner(originalFile);
				
				// Uses the same parent rule as the stash, so the .tmp file sits beside the
				// original and the renames stay within one directory.
				replacementFile = new File(originalFile.getParentFile(), originalFile.getName()+".tmp");
				writer = new BufferedWriter(new FileWriter(replacementFile));
				
				// Read on the worker thread; if the combo is disabled this throws into the catch,
				// which enables OK again.
				MemOption selectedOption=selectedOption();
				
				boolean isFirstLine = true;
				
				boolean wasFound = false;
				while(scan.hasNextLine())
				{
					//line separators should only live in between lines
					if(isFirstLine)
						isFirstLine=false;
					else
						writer.newLine();
					
					String line = scan.nextLine();
					
					// Every line containing MaxHeap is replaced, including comment lines that
					// mention it. For example, lines a, MaxHeap=512m, b with 1024 chosen become a,
					// MaxHeap=1024m, b, with no trailing separator.
					if(line.indexOf(MAX_HEAP_PROPERTY)!=-1)
					{
						wasFound = true;
						line=selectedOption.toLine();
						LoggingManager.info(MemoryViaLauncherWRP.class, "Applied: "+line);
					}
					
					writer.write(line);
				}
				
				// For an empty file no line was copied, so the output starts with these two
				// separators as blank lines.
				if(!wasFound)
				{
					LoggingManager.info(MemoryViaLauncherWRP.class, "Applied missing "+MAX_HEAP_PROPERTY);
					
					//One new line gets added upfront
					writer.newLine();
					writer.newLine();
					
					String comment = MAX_HEAP_PROPERTY.toUpperCase();
					writer.write("#   "+comment);
					writer.newLine();
					writer.write("#   Introduced by d20Pro");
					writer.newLine();
					writer.newLine();
					writer.write(selectedOption.toLine());
				}
				
				// Set only after every line was written; a failure while closing the writer can
				// still clear it.
				isReady=true;
			}
			catch (Exception e)
			{
				D20LF.Dlg.showError(MemoryViaLauncherWRP.this, "Failed to save memory options", e);
				
				setEnabled_OK(true);
			}
			finally
			{
				if(null!=scan)
					try
					{
						scan.close();
					}
					catch(Exception e)
					{
						LoggingManager.warn(LoadMemoryLogic.class, "Failed to close Scanner",e);
					}
				if(null!=writer)
					try
					{
						writer.close();
					}
					catch(Exception e)
					{
						LoggingManager.warn(LoadMemoryLogic.class, "Failed to close BufferedWriter",e);
						// The dialog appears only if the catch above has not already shown one for
						// this save.
						if(isReady)
							D20LF.Dlg.showError(MemoryViaLauncherWRP.this, "Failed to save memory options", e);
						isReady=false;
					}
			}
			
			// The swap happens only after both streams are closed, so the renames never act on an
			// open .tmp file.
			if(isReady)
				try
				{
					replaceFile(originalFile, replacementFile);
					
					// Set before disposeWindow, so it is already true when the dialog closes and
					// EditAction reads it.
					saved=true;
					
					D20LF.Dlg.showInfo(MemoryViaLauncherWRP.this, "Please restart d20Pro to apply your changes.");
					
					disposeWindow();
				}
				catch (UserVisibleException uve)
				{
					D20LF.Dlg.showError(MemoryViaLauncherWRP.this, uve);
					setEnabled_OK(true);
				}
			else
				setEnabled_OK(true);
		}
	}
	
	/**
	 * Written by SaveMemoryLogic on its worker thread and read by EditAction; it stays false after
	 * Cancel or a failed save.
	 */
	private boolean saved = false;
}
