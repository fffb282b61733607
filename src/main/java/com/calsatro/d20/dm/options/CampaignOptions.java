/*
 * Keeps the campaign's SRD setting and round-trips it as XML through the bootstrap's add-ons file.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;

import org.apache.log4j.Logger;

public final class CampaignOptions
	{
	/**
	 * Stays null on a fresh instance until setSRD is called.
	 */
	private String _srd = null;

	public String getSRD()
		{
		return _srd;
		}

	public void setSRD( String srd )
		{
		_srd = srd;
		}

	/**
	 * A missing add-ons file, or any exception while reading or casting it, yields a fresh
	 * instance with a null SRD.
	 */
	public static CampaignOptions load( CampaignBootstrap_DM dmBoot )
		{
		File addOnsFile = dmBoot.getAddOnsFile();
		if( addOnsFile.isFile() )
			{
			try
				{
				return (CampaignOptions)XML.fromXML( addOnsFile );
				}
			catch( Exception e )
				{
				lg.warn( "Failed to load CampaignOptions", e );
				}
			}
		else
			{
			lg.debug( "CampaignOptions file not present." );
			}
		return new CampaignOptions();
		}

	public void save( CampaignBootstrap_DM dmBoot ) throws UserVisibleException
		{
		try
			{
			// Any failure while writing is rethrown as UserVisibleException with the cause
			// attached.
			XML.toXML( this, dmBoot.getAddOnsFile() );
			}
		catch( Exception e2 )
			{
			throw new UserVisibleException( "Failed to save Campaign Options", e2 );
			}
		}

	private static final Logger lg = Logger.getLogger( CampaignOptions.class );
	}
