/*
 * Collects a new product's name, category and price in gold, checks them on OK, and creates the
 * product on the server before moving on. Each field is read through AllProductsCard.acquire. The
 * name is then validated and rejected if a listed product already uses it, and ProductMetaData is
 * built from the publisher model. A blocker control then connects, asks the server to set up the
 * upload and receives an id, records that id, adds and saves a blueprint, reports the product to
 * the list card and switches to a ManageProductCard for it. Cancel goes back to the list card.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.OKCancelCard;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

final class NewProductCard extends OKCancelCard {
	private final AllProductsCard allProductsCard;

	private final JTextField nameField;
	private final JComboBox categoryCombo;
	private final JTextField goldField;

	private static final Logger LOG = Logger.getLogger(NewProductCard.class);

	NewProductCard(AllProductsCard allProductsCard) {
		this.allProductsCard = allProductsCard;
		this.nameField = D20LF.T.field("", 14);
		// The combo starts with the categories the list card already knows; the help text lets the
		// user type a custom one as well.
		this.categoryCombo = D20LF.Spcl.combo(allProductsCard.peekKnownCategories());
		// Only non-negative integers go in, matching the price parse on OK; at ten gold per
		// dollar, a $5 product is entered as 50.
		this.goldField = D20LF.T.fieldNonNegInt("", 14);
	}

	@Override
	protected JComponent buildCenterContent() {
		JComponent content;

		JComponent categoryPanel = LAF.Area.clear(new BorderLayout(4, 0));
		{
			categoryPanel.add(LAF.Area.withHelp(this.categoryCombo, "The Category is the primary way to organize Products on the Marketplace. "
					+ "Please use one of the provided Categories unless your Product is not a good fit. "
					+ "In this case you may type in your own Category.\n\n"
					+ "If you are using a custom Category, please make sure to spell it exactly the same each time it is used."), BorderLayout.CENTER);
			categoryPanel.add(D20LF.Pnl.labeled("Gold ", LAF.Area.withHelp(this.goldField, "The Gold is the cost of the Product in the d20Pro Gold, the currency of the Marketpalace.\n\n"
					+ "$1 = 10 Gold so please multiply dollar based prices by ten.")), BorderLayout.EAST);
		}

		JComponent mainFields = D20LF.Pnl.labeled(new String[] { "Name", "Category" }, new JComponent[] { LAF.Area.withHelp(this.nameField, "The Name of the Product is the primary identifier on the Marketplace."), categoryPanel });
		{
			JComponent view = LAF.Area.clear(0, 4);
			{
				HTMLTooltip tip1 = new HTMLTooltip();
				tip1.bold("Congratulations, you are about to create a new Product for the d20Pro Marketplace.");
				tip1.br().br().italic("If at any point you have questions, please contact your d20Pro representative.");

				HTMLTooltip tip2 = new HTMLTooltip();
				tip2.br().br().append("First you will define the following:").olOn();
				tip2.li().bold("Name").append(" of the Product as it will be shown to Marketplace shoppers.");
				tip2.li().bold("Category").append(" which is the primary way Products are organized.").append(" Please choose the closest match to your Product's contents.");
				tip2.li().bold("Price").append(" in ").italic("d20Pro Gold").append(", the currency of the Marketplace.").br().append(" Please note that ").bold("$1 = 10 Gold").append(".");
				tip2.olOff();
				tip2.append("Then click ").bold("OK").append(" to proceed to the next step where you will further define the description of the Product and its contents.");
				tip2.append(" You are be able to modify the Name, Category, and Price later.");

				view.add(LAF.Label.common(tip1.conclude()), BorderLayout.NORTH);
				view.add(LAF.Area.Floating.horizontal(LAF.Button.contact(peekWRP())));
				view.add(LAF.Label.common(tip2.conclude()), BorderLayout.SOUTH);
			}

			content = LAF.Area.clear();
			content.add(view, BorderLayout.NORTH);
			content.add(LAF.Area.Floating.vertical(mainFields));
		}
		content.setBorder(D20LF.Brdr.padded(4));

		return content;
	}

	@Override
	protected void activate() {
		this.nameField.requestFocus();
	}

	@Override
	protected void recognizeOK() {
		try {
			String name = AllProductsCard.acquire("Name", this.nameField);
			ManageProductCard.verifyProductName(name);
			if (this.allProductsCard.hasProductByName(name)) {
				// Focus moves to the name field before the error is raised, so the user lands on
				// the value to change.
				this.nameField.requestFocus();
				throw new AllProductsCard.ExistingProductByNameException();
			}

			// The category text is taken from the combo's selected item and trimmed before acquire
			// checks it.
			String categoryValue = AllProductsCard.acquire("Category", this.categoryCombo.getSelectedItem().toString().trim(), this.categoryCombo);
			String goldValue = AllProductsCard.acquire("Gold", this.goldField);
			// A value that cannot be parsed, such as one past int range, lands in the generic
			// catch below and is shown as "Unable to create product."
			int gold = Integer.parseInt(goldValue);

			final ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();
			final ProductPublisherModel model = wrp.peekModel();
			// The specifier comes from findUniqueSpecifier on the name; the id is filled in only
			// after the server replies.
			final ProductMetaData product = model.buildProduct(name, this.allProductsCard.findUniqueSpecifier(name), categoryValue, gold);
			new AbstractCard.AbstractBlockerControl("Creating...") {
				@Override
				protected void doLogic() {
					try {
						GMLive connection = wrp.connect();
						try {
							// The server's reply carries the new product's id, which is set on the
							// metadata before the ProductHandle copies it.
							int productID = connection.peekCreator().requestDLCFileUpload(product, false).getProductID();
							LOG.info("Created product with id: " + productID);
							product.setId(productID);

							ProductHandle handle = new ProductHandle(product);
							ProductBlueprintModel blueprint = model.addBlueprint(handle);
							// Saving after addBlueprint writes the new blueprint out before the
							// list card and the view change.
							wrp.saveModel();
							NewProductCard.this.allProductsCard.pokeNewProduct(product);

							ManageProductCard card = new ManageProductCard(wrp, blueprint, NewProductCard.this.allProductsCard);
							NewProductCard.this.pokeCard(card);
						} catch (Exception e) {
							// Any failure after connecting shows an error and leaves this card in
							// place; the connection is still closed in finally.
							D20LF.Dlg.showError(wrp, "Unable to create new Product.", e);
						} finally {
							connection.disconnect();
						}
					} catch (UserCancelledException e) {
						// A cancelled connect ends quietly, with no error dialog.
						return;
					}
				}
			};
		} catch (UserVisibleException e) {
			// Validation failures are shown with their own message and leave the form open for
			// correction.
			D20LF.Dlg.showError(peekWRP(), e);
			return;
		} catch (Exception e) {
			D20LF.Dlg.showError(peekWRP(), "Unable to create product.", e);
			return;
		}
	}

	@Override
	protected void recognizeCancel() {
		pokeCard(this.allProductsCard);
	}
}
