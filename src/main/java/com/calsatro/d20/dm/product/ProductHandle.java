/*
 * Identifies a product by id, file specifier, name, category and price, built either from server
 * ProductMetaData or from explicit values. Name and category are kept non-null, and equality and
 * hashing use id, name, category and price but not the specifier.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20server.communications.messages.ProductMetaData;

public final class ProductHandle {

	private int id;
	private String specifier;
	private String name;
	private String category;
	private int price;

	@Deprecated
	public ProductHandle() {
		// Defaults: id -1, empty specifier, name "?", empty category, price 0.
		this(-1, "", "?", "", 0);
	}

	ProductHandle(ProductMetaData metaData) {
		this(metaData.getId(), metaData.getFileSpecifier(), metaData.getName(), metaData.getCategory(), metaData.getPrice());
	}

	ProductHandle(int id, String specifier, String name, String category, int price) {
		this.id = id;
		this.specifier = specifier;
		// Goes through the setters, so a null name becomes "?" and a null category becomes the
		// empty string.
		setName(name);
		setCategory(category);
		this.price = price;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ProductHandle) {	
			ProductHandle p = (ProductHandle) o;
			return id == p.id && name.equals(p.name) && category.equals(p.category) && price == p.price;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, using the usual multiplier 31, so
		// equal handles hash alike.
		int result = id;
		result = 31 * result + name.hashCode();
		result = 31 * result + category.hashCode();
		result = 31 * result + price;
		return result;
	}

	public int getId() {
		return this.id;
	}

	@Deprecated
	public void setId(int id) {
		this.id = id;
	}

	public String getSpecifier() {
		return this.specifier;
	}

	public void setSpecifier(String specifier) {
		this.specifier = specifier;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "?";
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category != null ? category : "";
	}

	public int getPrice() {
		return this.price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
