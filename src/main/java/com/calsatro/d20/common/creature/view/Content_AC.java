/*
 * Shows and edits a creature's armor class as a row of fields that add up to a total. Six editable
 * bonus fields are loaded from the template's AC byte array in the order natural, armor, shield,
 * deflect, unnamed, dodge. The Dex and size modifiers are read-only and come from the template's
 * ability score and size. Every edit to a bonus field recomputes the total through
 * totalArmorClass. Callers should run verify before commit, since commit turns unparseable text
 * into an IllegalStateException. When the app supplies custom defense labels, a popup edits three
 * custom defense values held in the template's own array.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Content_AC
extends AbstractCreatureContent
{
	/**
	 * Supplies the custom defense labels and is the owner of the popup window.
	 */
	private final AbstractApp app;
	
	private final JTextField
		natural,
		armor,shield,deflect,unnamed,dodge,
		dex,size,
		total;
	
	/**
	 * Last array read from getAC; indices 0 to 5 hold natural, armor, shield, deflect, unnamed and
	 * dodge, and refresh and commit follow the same order.
	 */
	private byte[] acBytes;
	
	private static final int LABEL_SIZE = 14;
	
	public Content_AC(AbstractApp app,CreatureTemplate monster, boolean editable){
		super(monster,editable);
		
		this.app=app;
		
		this.acBytes=monster.getAC();
		
		setLayout(new GridLayout(6,1));
		
		this.natural=buildAcField(Byte.toString(this.acBytes[0]));
		this.natural.setToolTipText("Natural");
		
		this.armor=buildAcField(Byte.toString(this.acBytes[1]));
		this.armor.setToolTipText("Armor");
		
		this.shield=buildAcField(Byte.toString(this.acBytes[2]));
		this.shield.setToolTipText("Shield");
		
		this.deflect=buildAcField(Byte.toString(this.acBytes[3]));
		this.deflect.setToolTipText("Deflect");
		
		this.unnamed=buildAcField(Byte.toString(this.acBytes[4]));
		this.unnamed.setToolTipText("Unnamed");
		
		this.dodge=buildAcField(Byte.toString(this.acBytes[5]));
		this.dodge.setToolTipText("Dodge");
		
		// ability index 1 is Dex; -127 marks a missing ability
		byte dexScore = monster.getAbility(D20Rules.Ability.DEX);
		// A missing Dex shows as empty text, which totalArmorClass counts as a modifier of zero.
		final String dexText = dexScore!=CreatureTemplate.NO_ABILITY?Integer.toString(D20Rules.Ability.getMod(dexScore)):"";
		this.dex=buildReadOnlyField(dexText);
		this.dex.setToolTipText("Dex");
		
		this.size=buildReadOnlyField(Integer.toString(D20Rules.Size.getMod(monster.getSize())));
		this.size.setToolTipText("Size");
		
		// Placeholder only; updateTotal below replaces it once every field exists.
		this.total=buildReadOnlyField("?",3);
		this.total.setToolTipText("Total");
		
		if(!editable){
			this.natural.setEditable(false);
			this.armor.setEditable(false);
			this.shield.setEditable(false);
			this.deflect.setEditable(false);
			this.unnamed.setEditable(false);
			this.dodge.setEditable(false);
		}
		
		// Runs only after dex and size are built, because updateTotal reads all nine fields.
		updateTotal();
		
		// LABELS and COMPS are parallel arrays, so an entry added to one needs a matching entry at
		// the same index in the other.
		final String[] LABELS=new String[]{
			"Armor","Shield",
			"Dex","Size",
			"Natural","Deflect",
			"Dodge","Unnamed"
		};
		
		final JComponent[] COMPS=new JComponent[]{
			this.armor,this.shield,
			this.dex,this.size,
			this.natural,this.deflect,
			this.dodge,this.unnamed
		};
		
		JPanel pnl=PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEADING, 1, 0));
		{
			pnl.add(D20PanelFactory.labeledAbove(this.total, "Total"));
			pnl.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon(" = 10 +",LABEL_SIZE), " "));
			
			// A "+" label goes before every component but the first, giving "Total = 10 + Armor +
			// Shield + ...".
			for(int ii=0;ii<LABELS.length;ii++){
				if(ii!=0)
					pnl.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon("+",LABEL_SIZE), " "));
				
				pnl.add(D20PanelFactory.labeledAbove(COMPS[ii], LABELS[ii]));
			}
			
			// The button appears only when the app provides custom defense labels, which the popup
			// also uses as its field captions.
			if(null!=app.accessCustomDefense()){
				pnl.add(Box.createHorizontalStrut(8));
				pnl.add(D20PanelFactory.labeledAbove(buildCustomDefenseButton(), " "));
			}
		}
		
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledLeftColorBox(pnl, "AC", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), BorderLayout.CENTER);
	}
	
	private JComponent buildCustomDefenseButton(){
		return LAF.Button.common(new ViewCustomDefenseAction());
	}
	
	/**
	 * Reads the template's custom defense array on each call, so the popup always starts from the
	 * model's current values.
	 */
	private int customDefenseAt(int at){
		return accessCreature().getCustomDefense()[at];
	}
	
	private String customDefenseText(int at){
		return Integer.toString(customDefenseAt(at));
	}
	
	private JTextField buildAcField(String initialValue){
		final JTextField f = D20LF.T.fieldAnyInt(initialValue, 16);
		// The listener is attached after the field gets its initial text, so building a field does
		// not call updateTotal before the other fields exist. After that, each insert or removal
		// recomputes the total.
		f.getDocument().addDocumentListener(new ContentChangedAdapter(){
			protected void recognizeChange(){
				updateTotal();
			}
		});
		f.setHorizontalAlignment(JTextField.CENTER);
		f.setColumns(2);
		return f;
	}
	
	private JTextField buildReadOnlyField(String initialValue){
		return buildReadOnlyField(initialValue,2);
	}
	
	private JTextField buildReadOnlyField(String initialValue, int columns){
		final JTextField f = D20LF.T.field(initialValue, 16);
		f.setHorizontalAlignment(JTextField.CENTER);
		f.setEditable(false);
		f.setColumns(columns);
		return f;
	}
	
	/**
	 * Callers must match this parameter order, which differs from the AC byte order. Any blank or
	 * non-numeric component, or a non-empty non-numeric Dex modifier, yields "?". Example: armor
	 * 4, deflect 1, dodge 0, unnamed 0, natural 2, shield 1 and size -1 give 10+7 = 17; a Dex of
	 * "3" with a cap of 2 adds 2, giving "19".
	 */
	public static String totalArmorClass(
		String rawArmor,
		String rawDeflect,
		String rawDodge,
		String rawUnnamed,
		String rawNatural,
		String rawShield,
		String rawSize,
		String rawMod, int maxDexBonus
	){
		String totalValue;
		try{
			int armorClass=10
				+Integer.parseInt(rawArmor)
				+Integer.parseInt(rawDeflect)
				+Integer.parseInt(rawDodge)
				+Integer.parseInt(rawUnnamed)
				+Integer.parseInt(rawNatural)
				+Integer.parseInt(rawShield)
				+Integer.parseInt(rawSize);
			
			//might be 0 in case of HELPLESS condition
			int dexMod=0;
			if(!rawMod.isEmpty()){
				dexMod=Integer.parseInt(rawMod);
				
				// A negative maxDexBonus means no cap. A cap limits the modifier only from above,
				// so a negative Dex modifier is never raised.
				if(maxDexBonus>-1){
					if(dexMod>maxDexBonus){
						dexMod=maxDexBonus;
					}
				}
			}
			
			armorClass+=dexMod;
			
			totalValue=Integer.toString(armorClass);
		}catch(NumberFormatException nfe){
			totalValue="?";
		}
		return totalValue;
	}
	
	/**
	 * Uses the current text of the fields rather than the model, so unsaved edits show in the
	 * total; the cap comes from the template's max Dex bonus.
	 */
	public void updateTotal(){
		CreatureTemplate creature=accessCreature();
		final String totalValue=totalArmorClass(
			this.armor.getText().trim(),
			this.deflect.getText().trim(),
			this.dodge.getText().trim(),
			this.unnamed.getText().trim(),
			this.natural.getText().trim(),
			this.shield.getText().trim(),
			this.size.getText().trim(),
			this.dex.getText().trim(),
			creature.getMaxDexBonus()
		);
		
		this.total.setText(totalValue);
	}
	
	/**
	 * Checks only that the six editable fields are non-blank and fit in a byte, focusing the
	 * first invalid one. Dex and Size are not checked.
	 */
	public void verify() throws VerificationException{
		verifyField(this.armor,"Armor");
		verifyField(this.deflect,"Deflect");
		verifyField(this.dodge,"Dodge");
		verifyField(this.unnamed,"Unnamed");
		verifyField(this.natural,"Natural");
		verifyField(this.shield,"Shield");
	}
	
	/**
	 * Blank text is reported before the range check. Values such as "200" or "-129" fail
	 * Byte.parseByte and get the range message. The offending field takes focus before the
	 * exception is thrown.
	 */
	private void verifyField(JTextField field, String name) throws VerificationException{
		if(field.getText().trim().length()==0){
			field.requestFocus();
			throw new VerificationException("AC: "+name+" is not specified");
		}
		try{
			Byte.parseByte(field.getText().trim());
		}catch(NumberFormatException nfe){
			field.requestFocus();
			throw new VerificationException("AC: "+name+" must be between -128 and 127");
		}
	}
	
	@Override
	public void commit(CreatureTemplate monster){
		try{
			monster.setAC(
					new byte[]{
							Byte.parseByte(this.natural.getText().trim()),
							Byte.parseByte(this.armor.getText().trim()),
							Byte.parseByte(this.shield.getText().trim()),
							Byte.parseByte(this.deflect.getText().trim()),
							Byte.parseByte(this.unnamed.getText().trim()),
							Byte.parseByte(this.dodge.getText().trim())
					}
			);
		}catch(NumberFormatException nfe){
			throw new IllegalStateException("Content_AC was never verified");
		}

		final short[] monsterCustomDefense = monster.getCustomDefense();
		final short[] myCustomDefense = accessCreature().getCustomDefense();
		for(int i=0;i<monsterCustomDefense.length;i++){
			monsterCustomDefense[i]=myCustomDefense[i];
		}
	}
	
	@Override
	protected void notifyCreatureContentChangedListener(){
		CreatureTemplate creature=accessCreature();
		commit(creature);
		super.notifyCreatureContentChangedListener();
	}
	
	/**
	 * A missing Dex gives "0", which adds nothing to the total.
	 */
	public static String formatDex(byte dexScore){
		return (dexScore!=CreatureTemplate.NO_ABILITY?Integer.toString(D20Rules.Ability.getMod(dexScore)):"0");
	}
	
	@Override
	public void update(){
		CreatureTemplate creature=accessCreature();
		
		final byte dexScore=creature.getAbility(D20Rules.Ability.DEX);
		this.dex.setText(formatDex(dexScore));
		
		//Size might've changed
		final byte size = creature.getSize();
		this.size.setText(Integer.toString(D20Rules.Size.getMod(size)));
		
		updateTotal();
	}
	
	@Override
	public void refresh(){
		CreatureTemplate creature=accessCreature();
		this.acBytes=creature.getAC();
		this.natural.setText(Byte.toString(this.acBytes[0]));
		this.armor.setText(Byte.toString(this.acBytes[1]));
		this.shield.setText(Byte.toString(this.acBytes[2]));
		this.deflect.setText(Byte.toString(this.acBytes[3]));
		this.unnamed.setText(Byte.toString(this.acBytes[4]));
		this.dodge.setText(Byte.toString(this.acBytes[5]));
		
		update();
	}
	
	/**
	 * Opens the popup next to the button that was clicked.
	 */
	private class ViewCustomDefenseAction extends AbstractAction{
		private ViewCustomDefenseAction(){
			super("Custom");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			new EditCustomDefenseGump().showWindow(
				app,
				(JComponent)e.getSource()
			);
		}
	}
	
	/**
	 * Edits the three custom defense values. Its commit writes straight into the template's array,
	 * so the values are in the model before Content_AC.commit copies them on.
	 */
	private class EditCustomDefenseGump extends D20PopupGump{

		private transient JTextField ac1, ac2, ac3;

		@Override
		protected JComponent buildContent() {
			ac1 = D20LF.T.fieldAnyInt(customDefenseText(0), 18);
			ac2 = D20LF.T.fieldAnyInt(customDefenseText(1), 18);
			ac3 = D20LF.T.fieldAnyInt(customDefenseText(2), 18);

			if(!isEditable()){
				ac1.setEditable(false);
				ac2.setEditable(false);
				ac3.setEditable(false);
			}

			JComponent ab=D20LF.Pnl.labeled(
				app.accessCustomDefense(),
				new JComponent[]{
							ac1,
							ac2,
							ac3,
					}
			);
			ab.setBorder(D20LF.Brdr.padded(6));

			return ab;
		}

		@Override
		protected void commit() throws UserVisibleException {
			final short[] defense = accessCreature().getCustomDefense();
			defense[0] = parseDefense(ac1);
			defense[1] = parseDefense(ac2);
			defense[2] = parseDefense(ac3);
		}

		/**
		 * Blank or unparseable text, or a value outside the short range such as 40000, is stored
		 * as 0.
		 */
		private short parseDefense(JTextField field) {
			try{
				return Short.parseShort(field.getText());
			}catch(NumberFormatException nfex){
				return 0;
			}
		}

	}
}
