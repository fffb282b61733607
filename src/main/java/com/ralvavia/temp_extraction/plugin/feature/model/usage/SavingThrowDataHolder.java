package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;
import java.util.Objects;

/**
 * The saving throw a feature's targets make, if any: its type ("None" for none), what a passed
 * save does and the DC, a number or an expression.
 */
public class SavingThrowDataHolder implements Serializable {
	private static final long serialVersionUID = 5019744328112946810L;

	public static final String NONE = "None";

	private String saveType = NONE;
	private String resultType;
	private String dc;

	public boolean hasSavingThrow() {
		return this.saveType != null && !NONE.equals(this.saveType);
	}

	public String getSaveType() {
		return this.saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public String getResultType() {
		return this.resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getDc() {
		return this.dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SavingThrowDataHolder))
			return false;
		SavingThrowDataHolder other = (SavingThrowDataHolder) o;
		return Objects.equals(this.saveType, other.saveType) && Objects.equals(this.resultType, other.resultType) && Objects.equals(this.dc, other.dc);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.saveType, this.resultType, this.dc);
	}
}
