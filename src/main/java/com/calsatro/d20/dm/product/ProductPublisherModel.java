/*
 * Holds the publisher's saved settings: marketplace user, company, FTP credentials, watermark path
 * and blueprint models keyed by product ID. ProductPublisherWRP writes this bean to XML and reads
 * it back. The FTP password field holds encoded text: pokeFtpPass encodes on write and peekFtpPass
 * decodes on read, while the deprecated raw accessors pass the stored text through as is.
 * Blueprint methods add, replace and look up entries by product ID.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ProductPublisherModel {

    private static final Logger LOG = Logger.getLogger(ProductPublisherModel.class);

    private String user = "";

    private CompanyHandle company = null;

    private String ftpUser = "";

    private String ftpPass = "";

    private Map<Integer, ProductBlueprintModel> blueprints = new HashMap<>();

    private String watermarkPath = "";

    /**
     * Requires a company, since getCompany is dereferenced; call hasCompany first. The company
     * name is passed twice, along with its ID and D20.VERSION.
     */
    ProductMetaData buildProduct(String name, String specifier, String category, int price) {
        CompanyHandle company = getCompany();
        return new ProductMetaData(specifier, name, category, price, "", company.getName(), "", "", company.getId(), D20.VERSION, company.getName());
    }

    ProductMetaData buildProduct(ProductHandle product) {
        return buildProduct(product.getName(), product.getSpecifier(), product.getCategory(), product.getPrice());
    }

    /**
     * Treats both null and empty as no user.
     */
    public boolean hasUser() {
        return (null != this.user) && (!this.user.isEmpty());
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean hasCompany() {
        return null != this.company;
    }

    public CompanyHandle getCompany() {
        return this.company;
    }

    public void setCompany(CompanyHandle comp) {
        this.company = comp;
    }

    /**
     * Calls isEmpty directly, so ftpUser must be non-null; the default is the empty string.
     */
    boolean hasFtpUser() {
        return !this.ftpUser.isEmpty();
    }

    public String getFtpUser() {
        return this.ftpUser;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    /**
     * Tests the stored encoded form, which must be non-null.
     */
    boolean hasFtpPass() {
        return !this.ftpPass.isEmpty();
    }

    @Deprecated
    public String getFtpPass() {
        return this.ftpPass;
    }

    /**
     * Decoding uses the same true flag that pokeFtpPass encodes with, so the two must stay paired.
     * Any failure becomes a UserVisibleException.
     */
    String peekFtpPass() throws UserVisibleException {
        try {
            return ObjectLibrary.decodeText(this.ftpPass, true);
        } catch (Exception e) {
            throw new UserVisibleException("Failed to decode FTP password", e);
        }
    }

    void pokeFtpPass(String pass) throws UserVisibleException {
        try {
            this.ftpPass = ObjectLibrary.encodeText(pass, true);
        } catch (Exception e) {
            throw new UserVisibleException("Failed to encode FTP password", e);
        }
    }

    /**
     * Stores the value without encoding, so it must already be in the form peekFtpPass decodes.
     */
    @Deprecated
    public void setFtpPass(String pass) {
        this.ftpPass = pass;
    }

    boolean hasBlueprint(int id) {
        return hasBlueprint(Integer.valueOf(id));
    }

    boolean hasBlueprint(Integer id) {
        return this.blueprints.containsKey(id);
    }

    /**
     * A duplicate ID only logs a warning; the new model then replaces the old one.
     */
    ProductBlueprintModel addBlueprint(ProductHandle product) {
        int id = product.getId();
        if (hasBlueprint(id)) {
            LOG.warn("There is already a local product with ID: " + id);
        }

        ProductBlueprintModel pbef = new ProductBlueprintModel(product);

        this.blueprints.put(Integer.valueOf(id), pbef);

        return pbef;
    }

    /**
     * Replaces only an existing entry; an unknown ID throws IndexOutOfBoundsException, so
     * addBlueprint must come first.
     */
    void pokeBlueprint(ProductBlueprintModel blue) {
        int id = blue.getHandle().getId();
        if (hasBlueprint(id))
            this.blueprints.put(Integer.valueOf(id), blue);
        else {
            throw new IndexOutOfBoundsException("No Blueprint found for id: " + id);
        }
    }

    ProductBlueprintModel peekBlueprint(int id) {
        return peekBlueprint(Integer.valueOf(id));
    }

    /**
     * Returns null for an unknown ID.
     */
    ProductBlueprintModel peekBlueprint(Integer id) {
        return this.blueprints.get(id);
    }

    /**
     * Returns the live map, so changes made through it change the model.
     */
    public Map<Integer, ProductBlueprintModel> getBlueprints() {
        return this.blueprints;
    }

    public void setBlueprints(Map<Integer, ProductBlueprintModel> blues) {
        this.blueprints = blues;
    }

    public boolean hasWatermark() {
        return (null != this.watermarkPath) && (!this.watermarkPath.isEmpty());
    }

    public String getWatermarkPath() {
        return this.watermarkPath;
    }

    public void setWatermarkPath(String path) {
        this.watermarkPath = path;
    }
}
