package com.calsatro.d20.common.roller;

import com.calsatro.d20.common.dice.Dice;

/**
 * Reads a roll expression with dice, whole numbers, + - * / and parentheses, such as
 * "(2d6+3)*2" or "1d8-1d4", into a tree; each eval of the tree rolls its dice anew. Division
 * rounds toward zero. A malformed expression throws IllegalArgumentException.
 */
public class DieRollParser {

	/**
	 * A part of the expression.
	 */
	public interface Node {
		Integer eval();
	}

	private final String text;
	private int pos;
	private final Node tree;

	public DieRollParser(String expression) {
		this.text = expression.toLowerCase().replaceAll("\\s+", "");
		this.tree = parseSum();
		if (this.pos != this.text.length())
			throw new IllegalArgumentException("Unexpected '" + this.text.charAt(this.pos) + "' in roll: " + expression);
	}

	public Node getTree() {
		return this.tree;
	}

	private boolean take(char c) {
		if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
			this.pos++;
			return true;
		}
		return false;
	}

	private Node parseSum() {
		Node result = parseProduct();
		while (true) {
			final Node left = result;
			if (take('+')) {
				final Node right = parseProduct();
				result = () -> left.eval() + right.eval();
			} else if (take('-')) {
				final Node right = parseProduct();
				result = () -> left.eval() - right.eval();
			} else
				return result;
		}
	}

	private Node parseProduct() {
		Node result = parseUnary();
		while (true) {
			final Node left = result;
			if (take('*')) {
				final Node right = parseUnary();
				result = () -> left.eval() * right.eval();
			} else if (take('/')) {
				final Node right = parseUnary();
				result = () -> {
					int divisor = right.eval();
					if (divisor == 0)
						throw new ArithmeticException("Division by zero in roll: " + this.text);
					return left.eval() / divisor;
				};
			} else
				return result;
		}
	}

	private Node parseUnary() {
		if (take('-')) {
			final Node operand = parseUnary();
			return () -> -operand.eval();
		}
		if (take('+'))
			return parseUnary();
		if (take('(')) {
			Node inner = parseSum();
			if (!take(')'))
				throw new IllegalArgumentException("Missing ')' in roll: " + this.text);
			return inner;
		}
		// [count]d<sides> or a plain number
		Integer count = readNumber();
		if (take('d')) {
			Integer sides = readNumber();
			if (sides == null)
				throw new IllegalArgumentException("Missing die size in roll: " + this.text);
			final Dice dice = new Dice(count == null ? 1 : count, sides);
			return () -> dice.simpleRoll();
		}
		if (count == null)
			throw new IllegalArgumentException("Number or dice expected at " + this.pos + " in roll: " + this.text);
		final Integer constant = count;
		return () -> constant;
	}

	private Integer readNumber() {
		int start = this.pos;
		while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos)))
			this.pos++;
		return start == this.pos ? null : Integer.valueOf(this.text.substring(start, this.pos));
	}
}
