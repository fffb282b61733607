package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A number, or an expression (dice, a script call) worked out when the feature is used. Text that
 * reads as a whole number is kept as that number.
 */
public class ValueOrExpression implements Serializable {
	private static final long serialVersionUID = -2301735586430318112L;

	private int value;
	private String expression;

	public ValueOrExpression(int value) {
		this.value = value;
	}

	public ValueOrExpression(String expression) {
		setExpression(expression);
	}

	public void setValueOrExpression(Integer value) {
		this.value = value == null ? 0 : value.intValue();
		this.expression = null;
	}

	public void setExpression(String expression) {
		String text = expression == null ? null : expression.trim();
		try {
			this.value = Integer.parseInt(text);
			this.expression = null;
		} catch (NumberFormatException notANumber) {
			this.expression = text;
		}
	}

	public boolean isExpression() {
		return this.expression != null;
	}

	/**
	 * The number; for an expression, the last number held.
	 */
	public int getValue() {
		return this.value;
	}

	public String getExpression() {
		return isExpression() ? this.expression : Integer.toString(this.value);
	}

	/**
	 * The expression's text, or the number as an Integer.
	 */
	public Object getValueOrExpression() {
		return isExpression() ? this.expression : Integer.valueOf(this.value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ValueOrExpression))
			return false;
		ValueOrExpression other = (ValueOrExpression) o;
		return isExpression() ? this.expression.equals(other.expression) : !other.isExpression() && this.value == other.value;
	}

	@Override
	public int hashCode() {
		return isExpression() ? this.expression.hashCode() : Objects.hash(this.value);
	}

	@Override
	public String toString() {
		return getValueOrExpression().toString();
	}
}
