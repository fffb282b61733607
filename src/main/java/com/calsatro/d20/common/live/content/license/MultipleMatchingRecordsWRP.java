/*
 * Dialog that lists several matching users in a table so the operator can pick exactly one, which
 * the caller then reads with peekSelected. OK is enabled only while exactly one row is selected. A
 * left double-click is passed on to the OK button.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class MultipleMatchingRecordsWRP extends D20OKCancelReadyPanel {
   private final MultiSortTable table;

   MultipleMatchingRecordsWRP(List<UserRecord> matches) {
      this.table = LAF.Table.common();
      UserRecordTableModel model = new UserRecordTableModel();
      model.accessList().addAll(matches);
      this.table.setModel(model);
      this.table.getColumnModel().getColumn(2).setMaxWidth(100);
      this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            // peekSelected uses the same call, so the OK state and the record it returns agree on
            // what is selected.
            int[] rows = MultipleMatchingRecordsWRP.this.table.getSelectedModelRows();
            MultipleMatchingRecordsWRP.this.setEnabled_OK(rows.length == 1);
         }
      });
      // Starts disabled because no row is selected yet.
      this.setEnabled_OK(false);
      this.table.addMouseListener(new EliteMouseAdapter() {
         protected void leftClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
               MultipleMatchingRecordsWRP.this.doClick_OK();
            }

         }
      });
      JScrollPane scrollPane = LAF.Area.sPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      this.setLayout(new BorderLayout(0, 2));
      this.add(LAF.Label.common(Integer.toString(matches.size()) + " matching User(s):"), "North");
      this.add(scrollPane, "Center");
   }

   public String getTitle() {
      return "Choose User";
   }

   /**
    * Returns the one selected user. With zero or several rows selected it throws a
    * UserVisibleException instead of picking one.
    */
   UserRecord peekSelected() throws UserVisibleException {
      int[] rows = this.table.getSelectedModelRows();
      if (rows.length != 1) {
         throw new UserVisibleException("Preventing somehow allowed multiple selection");
      } else {
         UserRecordTableModel model = (UserRecordTableModel)this.table.getModel();
         return model.accessRow(rows[0]);
      }
   }
}
