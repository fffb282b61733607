/*
 * Shows a creature's classes as a two-column table of name and level. When editable, it adds a
 * console for adding installed classes and deleting selected rows. The panel keeps its own
 * reference to the list from the template's accessClasses, and the table model reads that list
 * directly. Each add, delete or level edit changes the list and then calls
 * notifyCreatureContentChangedListener, which commits the list onto the current creature before
 * telling listeners. refresh fetches the list again from the creature and redraws the table. The
 * table must exist before the console is built, because the console hooks a selection listener
 * onto it.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class Content_Classes extends AbstractCreatureContent {
	/**
	 * Header order must match the Cols indices and the getValueAt switch: index 0 is the name and
	 * index 1 is the level.
	 */
	private static final String[] COLUMN_NAMES = {"Class", "Level"};
	
	public static class Cols{
		public static final int NAME=0, LEVEL=1;
	}
	
	/**
	 * Shared with ClassTableModel as its row data, and replaced as a whole by refresh.
	 */
	private ArrayList<GenericCreatureClass> classes;
	private final CreatureClassBinder binder;
	private final boolean editable;
	private ClassTable classTable;
	private ClassTableModel tableModel;
	private JComboBox classCombo;
	private JButton deleteButton;
	
	public Content_Classes( CreatureClassBinder binder, CreatureTemplate template, boolean editible ) {
		super(template, editible);
		
		this.binder = binder;
		this.classes = template.getClasses().accessClasses();
		// editable must be set before buildContent_Table runs, because the ClassTable constructor
		// reads it to decide whether to add the Delete key listener.
		this.editable = editible;
		
		setLayout(new BorderLayout());
		add(buildContent_Table(), BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(6, 1, 4, 3));
	}
	
	protected JComponent buildContent_Table(){
		// Assigning inside the call sets classTable, and the ClassTable constructor sets
		// tableModel, so both fields are ready once this line returns.
		JScrollPane pane = LAF.Area.sPane(this.classTable = new ClassTable(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.classTable.setBorder(null);
		
		JPanel panel = LAF.Area.color(Color.WHITE);
		panel.add(pane, BorderLayout.CENTER);
		if(this.editable)
			panel.add(buildContent_Table_Console(), BorderLayout.SOUTH);
		PanelFactory.fixWidth(panel, 200);
		
		return panel;
	}
	
	protected JComponent buildContent_Table_Console(){
		CreatureClassTemplate[] installedClasses = this.binder.accessInstalledClasses();
		this.classCombo = D20LF.Spcl.combo(installedClasses);
		
		JComponent buttonBox = Box.createHorizontalBox();
		JButton addButton = LAF.Button.commonSmall(new AddClassAction());
		// With no installed classes the Add button stays disabled and its tooltip explains why.
		if(0==installedClasses.length){
			addButton.setEnabled(false);
			addButton.setToolTipText("No classes installed. Please launch the Marketplace and download and import some Rules.");
		}
		buttonBox.add(addButton);
		this.deleteButton = LAF.Button.commonSmall(new DeleteClassAction());
		// Delete starts disabled and is enabled only by the selection listener below.
		this.deleteButton.setEnabled(false);
		buttonBox.add(deleteButton);
		
		this.classTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events during a drag are skipped, so the button follows only the
				// settled selection and is enabled for one or more selected rows.
				if(!e.getValueIsAdjusting())
					deleteButton.setEnabled(classTable.getSelectedRowCount()>0);
			}
		});
		
		JPanel panel = LAF.Area.color(Color.WHITE);
		panel.add(D20LF.F.reduce(this.classCombo, 1F), BorderLayout.CENTER);
		panel.add(buttonBox, BorderLayout.EAST);
		
		return panel;
	}
	
	@Override
	public void refresh(){
		// Replaces the list reference so the model reads the creature's current classes before the
		// change is fired.
		this.classes = accessCreature().getClasses().accessClasses();
		this.tableModel.fireTableDataChanged();
		this.classTable.repaint();
	}
	
	@Override
	public void commit(CreatureTemplate creature) {
		CreatureTemplate_Classes in = creature.getClasses();
		
		// tie the classes back to the creature  
		for (GenericCreatureClass cntr : classes) {
			cntr.setCreature(creature);
		}
		
		in.assignClasses( this.classes );
	}
	
	private void deleteSelectedClasses(){
		// These indices are used directly as positions in classes.
		int[] rows = this.classTable.getSelectedModelRows();
		if(0 >= rows.length)
			return;
		
		boolean go = D20LF.Dlg.showConfirmation(Content_Classes.this, "Are you sure you want to delete the selected Classes?");
		if(go){
			// Sorting ascending and removing from the highest index down keeps earlier removals
			// from shifting later ones; for rows {1, 3}, removing 3 and then 1 is correct, while
			// removing 1 first would move the old row 3 to index 2.
			Arrays.sort(rows);
			for(int i=rows.length-1;0<=i;i--)
				this.classes.remove(rows[i]);
			this.tableModel.fireTableDataChanged();
			notifyCreatureContentChangedListener();
		}
	}
	
	@Override
	protected void notifyCreatureContentChangedListener() {
		// Commits before notifying, so listeners see the creature already updated with this
		// panel's list.
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}
	
	private class ClassTableModel extends AbstractTableModel{
		public final int getColumnCount() {return COLUMN_NAMES.length;}
		public final int getRowCount() {return Content_Classes.this.classes.size();}
		
		public final String getColumnName( int col ) {
			return COLUMN_NAMES[ col ];
		}
		
		public final Object getValueAt( int row, int col ) {
			GenericCreatureClass object = Content_Classes.this.classes.get( row );
			switch(col){
				case(0): return object.getName();
				case(1): return new Byte(object.getLevel());
				default: throw new ArrayIndexOutOfBoundsException("column "+col+" not recognized");
			}
		}
		
		@Override
		public boolean isCellEditable( int row, int col ) {
			// Only the level column can be edited, and only when the panel was built as editable.
			return col==1 && Content_Classes.this.editable;
		}
		
		@Override
		public void setValueAt( Object obj, int row, int col ) {
			GenericCreatureClass gcc = Content_Classes.this.classes.get( row );
			if( col == 1 ) {
				// Expects the editor to supply a Short and narrows it to a byte level; any other
				// column is ignored.
				gcc.setLevel(((Short)obj).byteValue());
				notifyCreatureContentChangedListener();
			}
		}
	}
	
	private class ClassTable extends MultiSortTable{
		private ClassTable(){
			setModel(tableModel = new ClassTableModel());
			configureColumns();
			// The Delete key reaches deleteSelectedClasses only in editable mode, like the Del
			// button.
			if(Content_Classes.this.editable)
				addKeyListener(new Typer());
		}
		
		private void configureColumns(){
			LAF.Table.mold(this);
			
			// The level column is narrow at 40 pixels and edits through a combo editor built from
			// D20LF.fillRange.
			TableColumn levelColumn = this.getColumnModel().getColumn(Cols.LEVEL);
			levelColumn.setMaxWidth(40);
			levelColumn.setCellEditor(D20LF.Tbl.editorCombo(D20LF.fillRange(99, 1)));
		}
	}
	
	private class AddClassAction extends AbstractAction{
		private AddClassAction(){
			super("Add");
			putValue("ShortDescription", "Add the selected Class to this Creature");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			CreatureClassTemplate selected = (CreatureClassTemplate) Content_Classes.this.classCombo.getSelectedItem();
			if(null != selected){
				String selectedName = selected.accessName();
				// make sure the creature is not already this class
				Iterator<GenericCreatureClass> itr = Content_Classes.this.classes.iterator();
				
				// Duplicates are detected by exact name match against the selected template; on a
				// match the error dialog is shown and nothing is added.
				while( itr.hasNext()) {
					GenericCreatureClass cntr= itr.next();
					String name = cntr.getName();
					if (selectedName.equals( name )) {
						D20LF.Dlg.showError(Content_Classes.this, "This Creature already has this Class.  Add a new level by clicking on the table.");
						return;
					}
				}
				
				GenericCreatureClass addedClass = new GenericCreatureClass(selected);
				addedClass.setCreature(accessCreature());
				
				classes.add(addedClass);
				// Keeps the list in GenericCreatureClass natural order after each add, so new rows
				// appear in sorted position.
				Collections.sort(classes);
				tableModel.fireTableDataChanged();
				notifyCreatureContentChangedListener();
			}
			else{
				// Reached when the combo has no selected item; the attempt is logged and the list
				// is left unchanged.
				LoggingManager.severe(Content_Classes.class, "Failed to get selected class to add");
			}
		}
	}
	
	private class DeleteClassAction extends AbstractAction{
		private DeleteClassAction(){
			super("Del");
			putValue("ShortDescription", "Delete the selected Classes from this Creature");
		}
		public void actionPerformed(ActionEvent e) {
			deleteSelectedClasses();
		}
	}
	
	private class Typer extends KeyPressedAdapter{
		@Override
		public void pressedDelete() {
			// Pressing Delete takes the same path as the Del button, including the confirmation
			// dialog.
			deleteSelectedClasses();
		}
	}
}
