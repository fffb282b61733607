package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Base for one section of the creature editor. It shows one template and remembers whether its
 * fields may be edited. Subclasses load from the template in refresh and write back in commit.
 */
public abstract class AbstractCreatureContent
extends JComponent
{
	private final CreatureTemplate template;
	private final boolean editable;
	
	public AbstractCreatureContent(CreatureTemplate creature, boolean editable){
		this.template=creature;
		this.editable=editable;
	}
	
	protected CreatureTemplate accessCreature(){
		return this.template;
	}
	
	protected boolean isEditable(){
		return this.editable;
	}
	
	private ArrayList<AbstractCreatureContent> listeningContents;
	
	/**
	 * The list is created on first use. Duplicates are kept, so a content added twice gets update
	 * twice per notify.
	 */
	public void addListeningContent(AbstractCreatureContent content){
		if(null==this.listeningContents)
			this.listeningContents=new ArrayList<AbstractCreatureContent>();
		
		this.listeningContents.add(content);
	}
	
	protected void notifyCreatureContentChangedListener(){
		// Does nothing when no listener is registered or suppression is on. Skipped updates are
		// not queued and never run later.
		if(null!=this.listeningContents && !this.listenerSuppressed)
			for(AbstractCreatureContent content:this.listeningContents)
				content.update();
	}
	
	private boolean listenerSuppressed;
	
	public void setListenerSuppression(boolean suppress){
		this.listenerSuppressed=suppress;
	}
	
	public boolean isListenerSuppressed(){
		return this.listenerSuppressed;
	}
	
	
	/**
	 * Some AbstractCreatureContent instances need to react
	 * and reflect changes to other AbstractCreatureContent comps.
	 * For these content comps, try using listeners to initiate
	 * the reaction via this method.
	 * <br/><br/>
	 * If you notify listeners, you will have
	 * to perform them last, and therefore you will have to commit
	 * your field into the model before performing the update.
	 */
	public void update(){
		refresh();
	}
	
	public abstract void refresh();
	
	public abstract void commit(CreatureTemplate commitTo);
	
	public void verifyAbleToCommit() throws UserVisibleException{}
	
	protected static final <J extends JComponent> J reduce(J source){
		return D20LF.F.reduce(source,1.0f);
	}
	
	public static final <J extends JComponent> J  reduceButton(J source){
		return D20LF.F.reduce(source,2.0f);
	}

	/**
	 * The flag picks the any-int field over the plain one. The length limit is 16 either way.
	 */
	protected static JTextField buildText(boolean isEditable, boolean numericDoc){
		final int len=16;
		JTextField text=buildTextFast(len,numericDoc);
		if(!isEditable)
			text.setEditable(false);
		return text;
	}

	private static final JTextField buildTextFast(int len, boolean numericDoc){
		JTextField t = numericDoc?D20LF.T.fieldAnyInt("", len):D20LF.T.field("", len);
		// Four columns set only the preferred width, not the 16-character limit.
		t.setColumns(4);
		t.setHorizontalAlignment(SwingConstants.RIGHT);
		return t;
	}
}
