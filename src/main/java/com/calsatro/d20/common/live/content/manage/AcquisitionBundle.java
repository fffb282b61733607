package com.calsatro.d20.common.live.content.manage;

import java.io.File;

/**
 * Used by Marketplace area to communicate its inputs.
 *
 */
final class AcquisitionBundle {

    /**
     * The file holding the product data.
     *
     * @see Key#DATA
     */
    final File _productDataFile;

    /**
     * The file to which the file for "Categories" should be written.
     *
     * @see Key#CATEGORIES
     */
    final File _categoriesOutputFile;

    /**
     * The model to use working with the configuration UI.
     */
    final MarketplaceModel _model;


    /**
     * Stores the three references as given, with no checks, so any of them may be null.
     */
    AcquisitionBundle(File productDataFile, File categoriesOutputFile, MarketplaceModel model) {
        _productDataFile = productDataFile;
        _categoriesOutputFile = categoriesOutputFile;
        _model = model;
    }


    /**
     * File names of the Marketplace XML files, used as keys for the files this bundle refers to.
     */
    static final class Key {
        /**
         * The product data XML file.
         */
        static final String DATA = "MarketplaceDataProduction.xml";

        /**
         * Used to express the key for the config XML file to be generated.
         */
        @SuppressWarnings("unused")
        static final String CONFIG = "MarketplaceConfig.xml";

        /**
         * The categories XML file to be generated.
         *
         * @see AcquisitionBundle#_categoriesOutputFile
         */
        static final String CATEGORIES = "MarketplaceCategories.xml";

        @SuppressWarnings("unused")
        static final String CATEGORY_HEADERS = "MarketplaceCategoryHeaders.xml";

        /**
         * The tags XML file to be generated.
         */
        @SuppressWarnings("unused")
        static final String TAGS = "MarketplaceTags.xml";
    }

}
