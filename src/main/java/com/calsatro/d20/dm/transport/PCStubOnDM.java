/*
 * Acts as the DM-side proxy for one connected player client. Each PCRemote call is packed into a
 * RemoteStatement holding the method name, the parameter types and the arguments. The statement
 * goes to the inherited invokeClientMethod for the client identified by the ClientKey given to the
 * constructor. An InvocationTargetException is logged at severe level and swallowed, while a
 * TransportException propagates to the caller. Most methods pass -1L with true, true.
 * sendParticipants and discreteMessage pass false, false, and fetchCryptPacket passes 20000L and
 * returns the client's result.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.common.transport.PCRemote;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.ServerToClientStub;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PCStubOnDM extends ServerToClientStub implements PCRemote
{
	public PCStubOnDM(TransportServer server, 
				ConnectionToClient.ClientKey ctc)
	{
		super(server, ctc);
	}

	@Override
	public void updateHandouts(ArrayList<HandoutIdentifier> ids) throws TransportException
	{
		// The Class array lists ArrayList, the declared parameter type, rather than the element
		// type. This log message names the method, unlike the generic text used in the other
		// methods.
		RemoteStatement stmt = new RemoteStatement("updateHandouts",
				new Class[] {ArrayList.class},
				new Object[]{ids});
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception invoking updateHandouts" , e);
		}

	}

	@Override
	public void updateMap(PublicMapModel mapModel) throws TransportException
	{
		RemoteStatement stmt= new RemoteStatement("updateMap",
				new Class[] {PublicMapModel.class},
				new Object[]{mapModel});
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void updateGame(PublicGameModel publicGameModel)	throws TransportException
	{
		RemoteStatement stmt= new RemoteStatement("updateGame",
				new Class[] {PublicGameModel.class},
				new Object[]{publicGameModel});
		try
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void updateGameAndMap(PublicGameModel publicGameModel, PublicMapModel pm) throws TransportException
	{		
		// Sends both models in a single statement rather than making separate updateGame and
		// updateMap calls.
		RemoteStatement stmt = new RemoteStatement("updateGameAndMap",
				new Class[] {PublicGameModel.class, PublicMapModel.class},
				new Object[]{publicGameModel, pm});
		try
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void updateCreature(PublicCreatureInPlay publicCreatureInPlay) throws TransportException 
	{
		RemoteStatement stmt= new RemoteStatement("updateCreature",
				new Class[] {PublicCreatureInPlay.class},
				new Object[]{publicCreatureInPlay});
		try
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}


	@Override
	public void refocusMap(Point mapPoint, int terrainID) throws TransportException
	{
		// int.class mirrors the primitive int parameter of the declared method. The terrainID
		// value is autoboxed when placed in the Object array.
		RemoteStatement stmt= new RemoteStatement("refocusMap",
				new Class[] {Point.class, int.class},
				new Object[]{ mapPoint, terrainID });
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void playSound(byte musicID) throws TransportException
	{
		// The byte is boxed explicitly with Byte.valueOf, while byte.class keeps the primitive
		// type in the signature.
		RemoteStatement stmt= new RemoteStatement("playSound",
				new Class[] {byte.class},
				new Object[]{ Byte.valueOf(musicID)});
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void playMapAnimation(MapAnimation_Abstract animationID, int terrainID) throws TransportException
	{
		// The terrain ID is boxed explicitly with Integer.valueOf, while int.class describes the
		// primitive parameter.
		RemoteStatement stmt= new RemoteStatement("playMapAnimation",
				new Class[] {MapAnimation_Abstract.class, int.class},
				new Object[]{ animationID, Integer.valueOf(terrainID)});
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void sendGameLogEntry(GameLogEntry entry) throws TransportException
	{
		// PlayerMessenger's tells reach players through calls such as this one, carrying a
		// prepared GameLogEntry.
		RemoteStatement stmt= new RemoteStatement("sendGameLogEntry",
				new Class[] {GameLogEntry.class},
				new Object[]{ entry });
		try 
		{
			invokeClientMethod(stmt, -1L, true, true);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void sendParticipants(D20ParticipantMover adminParticipantMover) throws TransportException
	{
		RemoteStatement stmt= new RemoteStatement("sendParticipants",
				new Class[] {D20ParticipantMover.class},
				new Object[]{ adminParticipantMover });
		try 
		{
			// Unlike the update methods, this call passes false for both flags.
			invokeClientMethod(stmt, -1L, false, false);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}
	}

	@Override
	public void discreteMessage(String header) throws TransportException 
	{
		RemoteStatement stmt= new RemoteStatement("discreteMessage",
				new Class[] {String.class},
				new Object[]{ header });
		try 
		{
			// Passes the same false, false flags as sendParticipants.
			invokeClientMethod(stmt, -1L, false, false);
		} 
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
		}

	}


	@Override
	public CryptPacket fetchCryptPacket() throws TransportException
	{
		// Empty Class and Object arrays describe a call with no arguments. This is the only method
		// here that returns the client's result.
		RemoteStatement stmt = new RemoteStatement("fetchCryptPacket",
				new Class[]{},
				new Object[]{});
		try
		{
			// The untyped result is cast to CryptPacket. A result of another type throws
			// ClassCastException, which the catch below does not handle.
			return (CryptPacket) invokeClientMethod(stmt, 20000L, true, true);
		}
		catch (InvocationTargetException e) 
		{
			LoggingManager.severe(PCStubOnDM.class, "Unexpected exception", e);
			// Callers receive null, not an exception, when the client method itself threw.
			return null;
		}
	}
}
