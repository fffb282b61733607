/*
 * Targets a judge by name, shown as "Judge " plus the name with creature image 0. It is always
 * visible, has no map footprint (null), and toString gives the same text as declareName.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;
import java.awt.Rectangle;

public class Target_Judge extends Target_Abstract
	{
	private String judgeName;
	
	public Target_Judge(String judgeName)
		{
		this.judgeName = judgeName;
		}

	public String declareName() { 
		
		return "Judge "+ this.judgeName; }

	public Image declareImage( ImageProvider imgCache )
		{
		return imgCache.getCreatureImage((short)0);
		}
	
	public String getJudgeName()
		{
		return this.judgeName;
		}

	public boolean isVisible() {
		
		return true;
	}
	
	public Rectangle accessFootprint() {
		return null;
	}
	
	public String toString(){
		
		return declareName();
	}
	}
