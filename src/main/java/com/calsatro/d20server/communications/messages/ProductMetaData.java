package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A product of the marketplace: its file specifier, name, category and price (in gold), the
 * pages and images that present it, the company that publishes it, the application version it needs,
 * and whether it is published or deleted. The server gives it its ID.
 */
public class ProductMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String fileSpecifier;
	private String name;
	private String category;
	private int price;
	private String descriptionURL;
	private String publisher;
	private String thumbnailURL;
	private String fullImageURL;
	private int companyID;
	private String version;
	private String ownerName;
	private boolean published;
	private boolean deleted;

	public ProductMetaData(String fileSpecifier, String name, String category, int price, String descriptionURL, String publisher, String thumbnailURL, String fullImageURL, int companyID, String version) {
		this(fileSpecifier, name, category, price, descriptionURL, publisher, thumbnailURL, fullImageURL, companyID, version, publisher);
	}

	/**
	 * @param ownerName the name of the company that owns the product, where it isn't the publisher
	 */
	public ProductMetaData(String fileSpecifier, String name, String category, int price, String descriptionURL, String publisher, String thumbnailURL, String fullImageURL, int companyID, String version, String ownerName) {
		this.fileSpecifier = fileSpecifier;
		this.name = name;
		this.category = category;
		this.price = price;
		this.descriptionURL = descriptionURL;
		this.publisher = publisher;
		this.thumbnailURL = thumbnailURL;
		this.fullImageURL = fullImageURL;
		this.companyID = companyID;
		this.version = version;
		this.ownerName = ownerName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileSpecifier() {
		return fileSpecifier;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public int getPrice() {
		return price;
	}

	public String getDescriptionURL() {
		return descriptionURL;
	}

	public void setDescriptionURL(String descriptionURL) {
		this.descriptionURL = descriptionURL;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public String getFullImageURL() {
		return fullImageURL;
	}

	public void setFullImageURL(String fullImageURL) {
		this.fullImageURL = fullImageURL;
	}

	public int getCompanyID() {
		return companyID;
	}

	public String getVersion() {
		return version;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String toString() {
		return name + " (" + id + ", " + fileSpecifier + ")";
	}
}
