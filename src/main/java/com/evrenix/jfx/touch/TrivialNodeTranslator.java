/*
 * Lets the user drag a node. Mouse handlers on a source node add the scene-coordinate change of
 * each drag step to a target node's translation, and _last holds the previous pointer position
 * between drag events. Touch events on the source are consumed and otherwise ignored.
 */
package com.evrenix.jfx.touch;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

import org.apache.log4j.Logger;

public class TrivialNodeTranslator<T extends Node>
{
	private final static Logger lg = Logger.getLogger(TrivialNodeTranslator.class);
	private final T _target;
	private Point2D _last = null;
	
	public TrivialNodeTranslator(final T target) {
		this(target, target);
	}
	
	public TrivialNodeTranslator(final Node source, final T target) {
		_target = target;
		
		source.setOnMousePressed(this::onMousePressed);
		source.setOnMouseReleased(this::onMouseReleased);
		source.setOnMouseDragged(this::onMouseDragged);
		
		source.setOnTouchPressed((TouchEvent event) -> event.consume());
		source.setOnTouchMoved((TouchEvent event) -> event.consume());
		source.setOnTouchReleased((TouchEvent event) -> event.consume());
	}
	
	protected void onMousePressed(final MouseEvent event) {
		event.consume();
	}
	
	protected void onMouseDragged(final MouseEvent event) {
		final double x = event.getSceneX();
		final double y = event.getSceneY();
		// The first drag event after a press produces no delta, since press records no position.
		// Example: last (100, 50) and now (103, 48) give dX 3 and dY -2.
		if (null != _last) {
			final double dX = x - _last.getX(); // change in X
			final double dY = y - _last.getY(); // change in Y
			apply(_target, dX, dY);
		}
		_last = new Point2D(x, y);
		event.consume();
	}
	
	/**
	 * Set the new translation according to the drag delta.
	 */
	protected void apply(final T target, final double dX, final double dY) {
		final double xx = _target.getTranslateX() + dX; // translation X
		final double yy = _target.getTranslateY() + dY; // translation Y
		_target.setTranslateX(xx);
		_target.setTranslateY(yy);
	}
	
	protected void onMouseReleased(final MouseEvent event) {
		// Clearing _last stops the next drag from jumping by the distance the pointer moved while
		// released.
		_last = null;
		event.consume();
	}
}
