package com.ralvavia.jfx.node.table;

import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * A text cell whose edit is committed when its field loses the focus, not only on Enter.
 */
public class LoseFocusCommitTextCell<S> extends TextFieldTableCell<S, String>
{
	/**
	 * The edit field already listened to; the cell reuses one field for every edit.
	 */
	private TextField _listened;

	public LoseFocusCommitTextCell()
	{
		super(new DefaultStringConverter());
	}

	@Override
	public void startEdit()
	{
		super.startEdit();
		if (getGraphic() instanceof TextField && getGraphic() != _listened) {
			final TextField field = (TextField) getGraphic();
			_listened = field;
			field.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
				if (!isFocused && isEditing())
					commitEdit(field.getText());
			});
		}
	}

	/**
	 * The item of the row this cell is in.
	 */
	public S peekRowItem()
	{
		return getTableView().getItems().get(getIndex());
	}
}
