package com.evrenix.jfx.value;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A change listener that only cares about the new value.
 */
public abstract class TrivialChangeAdapter<T> implements ChangeListener<T>
{
	protected abstract void recognizeNewValue(T value);

	@Override
	public final void changed(final ObservableValue<? extends T> observable, final T oldValue, final T newValue)
	{
		recognizeNewValue(newValue);
	}
}
