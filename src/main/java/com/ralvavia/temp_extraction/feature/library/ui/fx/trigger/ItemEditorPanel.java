/*
 * Edits one item trigger in a JavaFX form. buildPane creates the controls into fields, lays them
 * out and fills them with loadData, and saveData later writes the controls back into the same kind
 * of trigger and notifies listeners. Both loadData and saveData cast the trigger to ItemTemplate
 * and read the control fields, so buildPane has to run first. Between calls the selected icon
 * lives only in imageId, which loadData or the image chooser sets and saveData writes out. An item
 * with no ammunition is shown as the "none" entry, which is turned back into null on save.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.AutoCompleteComboBoxListener;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.lf.SwingSafe;

import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

public class ItemEditorPanel extends FeatureTriggerEditorPanel {

    private TextField name;
    private ComboBox<String> source;
    private ComboBox<String> product;
    private TextField quantity;
    private ComboBox<String> useAmmunition;
    private TextField weight;
    private HTMLEditor description;
    private ImageView imageView;

    private ImageProvider provider;
    /**
     * Icon id of the item being edited: loadData copies it from the item, a chooser pick replaces
     * it, and saveData stores it.
     */
    private short imageId;
    /**
     * Optional picker that maps an id to a chosen id or to empty; when it is absent, clicking the
     * icon does nothing.
     */
    private Optional<Function<Short, Optional<Short>>> imageChooser;
    /**
     * Suggestion sets fetched in the constructor; the source and product sets fill the editable
     * combo boxes in buildPane.
     */
    private Set<String> autocompleteN, autocompleteS, autocompleteP;

    /**
     * Queries the feature trigger library for the names, sources and products of "Item" triggers,
     * passing the negation of inLibrary as the library's boolean flag.
     */
    public ItemEditorPanel(ImageProvider imageProvider, Optional<Function<Short, Optional<Short>>> imageChooser, boolean inLibrary) {
        this.provider = imageProvider;
        this.imageChooser = imageChooser;
        autocompleteN = Rules.getInstance().getAbstractApp().accessFeatureTriggerLibrary().getAllTriggerNames("Item", !inLibrary);
        autocompleteS = Rules.getInstance().getAbstractApp().accessFeatureTriggerLibrary().getAllTriggerSources("Item", !inLibrary);
        autocompleteP = Rules.getInstance().getAbstractApp().accessFeatureTriggerLibrary().getAllTriggerProducts("Item", !inLibrary);

    }

    /**
     * Writes the controls into the trigger, which must be an ItemTemplate or the cast fails; name,
     * product and source are trimmed, while quantity is passed on as raw text.
     */
    @Override
    public void saveData(FeatureTrigger trigger) {
        ItemTemplate item = (ItemTemplate) trigger;
        // A weight that is not a float throws here, before any field of the item is written.
        Float parsedWeight = Float.valueOf(weight.getText());
        item.setName(name.getText().trim());
        item.setProduct(product.getValue().trim());
        item.setSource(source.getValue().trim());
        item.assignQuantity(quantity.getText());
        // Any case of "none", such as "NONE", is stored as null; every other ammunition value is
        // stored unchanged.
        item.assignAmmunitionType(useAmmunition.getValue().equalsIgnoreCase("none") ? null : useAmmunition.getValue());
        item.assignWeight(parsedWeight);
        item.assignInfo(description.getHtmlText());
        item.assignImageID(imageId);
        // Listeners are told only after every field, including the image id, has been assigned.
        notifyListeners(trigger);
    }

    /**
     * Copies an ItemTemplate into the controls; it is called at the end of buildPane and needs the
     * controls that method creates.
     */
    @Override
    public void loadData(FeatureTrigger trigger) {
        ItemTemplate item = (ItemTemplate) trigger;
        name.setText(item.getName());
        this.source.setValue(item.getSource());
        this.product.setValue(item.getProduct());
        // An empty quantity is shown as "1", so saving an untouched item whose quantity was ""
        // stores "1".
        String quant = item.accessQuantity().isEmpty() ? "1" : item.accessQuantity();
        this.quantity.setText(quant);
        // An empty ammunition type selects the "none" entry, which saveData maps back to null.
        if (!item.accessAmmunitionType().isEmpty())
            this.useAmmunition.setValue(item.accessAmmunitionType());
        else this.useAmmunition.setValue("none");
        this.weight.setText(String.valueOf(item.accessWeight()));
        description.setHtmlText(item.accessInfo());
        // A one-element array lets the lambda hand the converted image back out; the view is set
        // from it after runSafe returns.
        Image[] image = new Image[]{null};
        JFXThread.runSafe(() -> {
            image[0] = SwingFXUtils.toFXImage((BufferedImage) (provider.getItemImage(item.accessImageID())), null);
        });
        imageId = item.accessImageID();
        imageView.setImage(image[0]);
    }

    /**
     * Creates every control and stores it in the fields that loadData and saveData use, builds the
     * layout, then loads the given trigger into it.
     */
    @Override
    public Pane buildPane(FeatureTrigger trigger) {
        GridPane gridPane = JFXLAF.Pn.Grd.normal();
        BorderPane borderPane = JFXLAF.Pn.borderPane();
        Label nameLabel = JFXLAF.Lbl.Sty.sectionHeader("Name");
        nameLabel.setPadding(new Insets(2, 2, 2, 2));
        Label sourceLabel = JFXLAF.Lbl.Sty.sectionHeader("Source");
        sourceLabel.setPadding(new Insets(2, 2, 2, 2));
        Label productLabel = JFXLAF.Lbl.Sty.sectionHeader("Module/product");
        productLabel.setPadding(new Insets(2, 2, 2, 2));
        Label weightLabel = JFXLAF.Lbl.Sty.sectionHeader("Weight");
        weightLabel.setPadding(new Insets(2, 2, 2, 2));
        Label quantityLabel = JFXLAF.Lbl.Sty.sectionHeader("Quantity");
        quantityLabel.setPadding(new Insets(2, 2, 2, 2));
        Label useAmmunitionLabel = JFXLAF.Lbl.Sty.sectionHeader("use Style");
        useAmmunitionLabel.setPadding(new Insets(2, 2, 2, 2));
        Label descriptionLabel = JFXLAF.Lbl.Sty.sectionHeader("Description");
        Label imageLabel = JFXLAF.Lbl.Sty.sectionHeader("Image icon");
        Label imageFooter = JFXLAF.Lbl.Sty.sectionHeader("click the image to change the icon for this item");
        descriptionLabel.setPadding(new Insets(2, 2, 2, 2));

        Label space0 = JFXLAF.Lbl.Sty.sectionHeader("  ");
        Label space1 = JFXLAF.Lbl.Sty.sectionHeader("  ");
        Label space2 = JFXLAF.Lbl.Sty.sectionHeader("  ");


        name = JFXLAF.TxtField.defaultStyle();
        product = JFXLAF.Combo.defaultStyle();
        product.setEditable(true);
        product.getItems().addAll(autocompleteP);
        // Attaches autocomplete behaviour to the editable combo box; the listener is not kept in a
        // field.
        new AutoCompleteComboBoxListener<>(product);

        source = JFXLAF.Combo.defaultStyle();
        source.setEditable(true);
        source.getItems().addAll(autocompleteS);
        new AutoCompleteComboBoxListener<>(source);

        quantity = JFXLAF.TxtField.defaultStyle();

        useAmmunition = JFXLAF.Combo.defaultStyle();
        // "none" is listed first, ahead of the ammunition types, and is the value saveData treats
        // as no ammunition.
        useAmmunition.getItems().add("none");
        ItemTemplate.AMMO_TYPES.forEach(t -> useAmmunition.getItems().add(t));

        weight = JFXLAF.TxtField.defaultStyle();

        imageView = new ImageView();
        imageView.setOnMouseClicked(event -> {
            // Blocking is added only when a chooser exists, which matches the removeBlocking call
            // that runs only inside the chooser branch.
            if (imageChooser.isPresent())
                parent.addBlocking();
            SwingSafe.runSafe(() ->
                    imageChooser.ifPresent(f -> {
                        // The chooser is always called with -1 rather than with the current
                        // imageId; an empty result leaves both the id and the picture unchanged.
                        Optional<Short> result = f.apply(((short) -1));
                        result.ifPresent(id -> {
                            imageId = id;
                            imageView.setImage(SwingFXUtils.toFXImage((BufferedImage) (provider.getItemImage(id)), null));
                        });
                        // Removed whether or not a new id was picked, so a cancelled choice still
                        // unblocks the parent.
                        parent.removeBlocking();
                    }));
        });
        description = new HTMLEditor();
        description.setStyle("-fx-font-family: Arial;-fx-font: 12 Arial;");

        imageView.setFitHeight(50);
        imageView.setFitWidth(50);
        // Rows 0 to 2 hold the icon, its hint and a spacer. Rows 3 and 4 pair fields in columns
        // 0-1 and 3-4 around spacer column 2, and rows 5 and 6 use only the left pair.
        gridPane.add(imageLabel, 1, 0, 2, 1);
        gridPane.add(imageView, 2, 0, 3, 1);
        gridPane.add(imageFooter, 1, 1, 3, 1);
        gridPane.add(space0, 1, 2);

        gridPane.add(nameLabel, 0, 3);
        gridPane.add(name, 1, 3);
        gridPane.add(space1, 2, 3);
        gridPane.add(sourceLabel, 3, 3);
        gridPane.add(source, 4, 3);

        gridPane.add(weightLabel, 0, 4);
        gridPane.add(weight, 1, 4);
        gridPane.add(space2, 2, 4);
        gridPane.add(productLabel, 3, 4);
        gridPane.add(product, 4, 4);

        gridPane.add(quantityLabel, 0, 5);
        gridPane.add(quantity, 1, 5);


        gridPane.add(useAmmunitionLabel, 0, 6);
        gridPane.add(useAmmunition, 1, 6);

        gridPane.setPadding(new Insets(2, 2, 2, 2));
        borderPane.setTop(gridPane);

        VBox descriptBox = new VBox();
        descriptBox.getChildren().addAll(descriptionLabel, description);
        borderPane.setCenter(descriptBox);

        // Loading last fills the controls just created, so the pane is returned already showing
        // the trigger.
        loadData(trigger);


        return borderPane;
    }
}
