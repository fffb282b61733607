package com.calsatro.common.control.event;

/**
 * Reports a task made of weighted steps to one listener as one progress: the progress of the
 * current step (0 to 100) is scaled into the share of its weight, after the completed steps.
 */
public class CompositeProgressListener implements ProgressListener {

	private final ProgressListener target;
	private final float[] weights;
	private final float totalWeight;
	private int step;
	private float doneWeight;

	public CompositeProgressListener(ProgressListener target, float[] weights) {
		this.target = target;
		this.weights = weights.clone();
		float total = 0f;
		for (float weight : weights) {
			total += weight;
		}
		this.totalWeight = total;
	}

	/**
	 * Ends the current step and reports its end.
	 */
	public void advanceStep() {
		if (step < weights.length) {
			doneWeight += weights[step];
			step++;
		}
		target.updateProgress(overall(0f));
	}

	private float overall(float stepPercent) {
		if (totalWeight <= 0f) {
			return 100f;
		}
		final float current = step < weights.length ? weights[step] * stepPercent / 100f : 0f;
		return (doneWeight + current) / totalWeight * 100f;
	}

	public void updateMessage(String message) {
		target.updateMessage(message);
	}

	public void updateProgress(float percentComplete) {
		target.updateProgress(overall(percentComplete));
	}

	public void updateProgress(float percentComplete, String message) {
		target.updateProgress(overall(percentComplete), message);
	}
}
