/*
 * Provides a username text field with a Lookup button and a second button whose action the
 * subclass supplies; both actions share the UsernameAction flow. That flow checks the input on the
 * event thread. Then, on a background BlockerControl thread, it asks the admin service for
 * matching users, removes repeated usernames and narrows the list to a case-insensitive exact
 * match if one exists. Zero, one or many results go to none, one or many, whose returned text
 * becomes the blocker's message.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

abstract class AbstractUserActionArea extends JComponent
{
	protected final AdminManagerWRP _wrp;
	protected final BlockerView _blocker;
	private final JTextField _nameField;

	/**
	 * Binds provided wrp and blocker
	 */
	AbstractUserActionArea(AdminManagerWRP wrp, BlockerView blocker)
	{
		this._wrp = wrp;
		this._blocker = blocker;

		this._nameField = LAF.Text.field(10);
		this._nameField.setEditable(true);

		final JButton buttonAction = LAF.Button.common(buildAction());
		// Pressing Enter in the field clicks the subclass button, not Lookup.
		this._nameField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				buttonAction.doClick();
			}
		});
		final JComponent actionDock = LAF.Area.clear(new BorderLayout(1, 0));
		actionDock.add(LAF.Button.common(new LookupAction()), BorderLayout.WEST);
		actionDock.add(buttonAction, BorderLayout.EAST);

		setLayout(new BorderLayout(2, 0));
		add(this._nameField, BorderLayout.CENTER);
		add(actionDock, BorderLayout.EAST);
	}
	
	protected abstract Action buildAction();

	/**
	 * Returns a one-element list holding the first user whose name equals lookup ignoring case, or
	 * the list unchanged when none does; e.g. "bob" against [bobby, Bob, bob2] gives [Bob].
	 */
	private static List<UserDetails> exactMatches(List<UserDetails> matches, final String lookup)
	{
		for (UserDetails user : matches)
		{
			String u = user.getUsername();
			if(lookup.equalsIgnoreCase(u))
			{
				LoggingManager.debug(GiftProductArea.class, "Matched: "+u);
				return Collections.singletonList(user);
			}
		}
		
		return matches;
	}
	
	/**
	 * Keeps the first user for each username in list order; the check is case-sensitive, so "Bob"
	 * and "bob" both stay.
	 */
	private static List<UserDetails> dedupe(final List<UserDetails> matches)
	{
		final List<UserDetails> slimMatches = new ArrayList<UserDetails>(matches.size());
		final Set<String> names = new HashSet<String>();
		for (UserDetails user : matches)
		{
			String u = user.getUsername();
			if(!names.contains(u))
			{
				slimMatches.add(user);
				names.add(u);
			}
		}
		
		return slimMatches;
	}
	
	private static void logMatches(final List<UserDetails> matches)
	{
		StringBuffer sb = new StringBuffer("Found ");
		sb.append(matches.size()).append(" matches:\n");
		for (UserDetails user : matches)
		{
			sb.append("Username: ").append(user.getUsername()).append('\n');
			sb.append("Email:    ").append(user.getEmail()).append('\n');
			sb.append("ID:       ").append(user.getID()).append('\n');
		}
		LoggingManager.debug(GiftProductArea.class, sb.toString());
	}

	/**
	 * Subclasses supply the blocker text (msg) and the result text (one, many; none has a
	 * default). actionPerformed is final, so every button runs the same validation and lookup.
	 */
	protected abstract class UsernameAction extends AbstractAction
	{
		public final void actionPerformed(ActionEvent e)
		{
			final String lookup = AbstractUserActionArea.this._nameField.getText().trim();
			// Input shorter than 3 characters after trimming is rejected without contacting the
			// server, and focus goes back to the field.
			if (lookup.length() < 3)
			{
				D20LF.Dlg.showError(AbstractUserActionArea.this, "Please enter at least 3 letters of the partial username");
				AbstractUserActionArea.this._nameField.requestFocus();
				return;
			}

			LoggingManager.debug(AbstractUserActionArea.class, "Lookup: " + lookup);
			// A local class, so work() can read the final lookup; constructing it starts the
			// background thread at once.
			class Logic extends BlockerControl
			{
				Logic()
				{
					super(Logic.class.getName(), UsernameAction.this.msg(), AbstractUserActionArea.this._blocker);
					startThread();
				}

				@Override
				protected void work()
				{
					try
					{
						MinPause pause = MinPause.blink();
						
						List<UserDetails> matches = dedupe(AbstractUserActionArea.this._wrp.svcAdmin().matchUser(lookup));
						logMatches(matches);
						// Deduping runs before the exact-match check, and the log shows the whole
						// deduped list rather than the narrowed one.
						matches = exactMatches(matches, lookup);

						pause.conclude();
						// A new pause starts between the lookup phase and the result phase, and
						// each pause is concluded at the end of its phase.
						pause = MinPause.quick();
						
						String message;
						final int matchCount = matches.size();
						if(matchCount == 0)
							message = none();
						else if(matchCount == 1)
						{
							final UserDetails user = matches.get(0);
							// work() runs on the background thread, so the field update goes to
							// the event thread; it puts the server's spelling of the name in the
							// field.
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									AbstractUserActionArea.this._nameField.setText(user.getUsername());
								}
							});
							// one() is called on the background thread, so subclass versions can
							// make blocking service calls here.
							message = one(user);
						}
						else
						{
							AbstractUserActionArea.this._blocker.setComponentRequestingFocus(AbstractUserActionArea.this._nameField);
							message = many(matches);
						}
						
						AbstractUserActionArea.this._blocker.updateMessage(message);
						AbstractUserActionArea.this._blocker.setComponentRequestingFocus(AbstractUserActionArea.this._nameField);

						pause.conclude();
					}
					catch (Exception e)
					{
						// Any failure, including a service call or a subclass hook that throws, is
						// shown as a dialog instead of leaving the thread.
						D20LF.Dlg.showError(AbstractUserActionArea.this, "Unexpected exception", e);
					}
				}
			}
			new Logic();

		}
		
		protected String none()
		{
			return "No matches.";
		}
		
		protected abstract String one(UserDetails user);
		
		protected abstract String many(List<UserDetails> matches);

		/**
		 * Used by actions that need exactly one user; e.g. 7 partial matches gives "Failed because
		 * 7 partial matches; use Lookup."
		 */
		protected final String tooManyMatchesMsg(final List<UserDetails> matches)
		{
			return "Failed because "+Integer.toString(matches.size())+" partial matches; use Lookup.";
		}

		protected abstract String msg();
	}
	
	private class LookupAction extends UsernameAction
	{
		private LookupAction()
		{
			putValue(Action.NAME, "Lookup");
		}

		@Override
		protected String msg()
		{
			return "Looking...";
		}
	
		@Override
		protected String many(List<UserDetails> matches)
		{
			// Lists at most the first 4 usernames, and adds ", ..." only when there are more than
			// 4; e.g. [a,b,c,d,e,f] gives "Multiple matches: a, b, c, d, ...".
			StringBuffer message = new StringBuffer("Multiple matches: ");
			
			final int size = matches.size();
			final int max = 4;
			for (int i = 0; i < size && i < max; i++)
			{
				if(i != 0)
					message.append(", ");
				UserDetails u = matches.get(i);
				message.append(u.getUsername());
			}
			
			if(size > max)
				message.append(", ...");
			
			SwingLibrary.providePause(1000);
			
			return message.toString();
		}
	
		@Override
		protected String one(UserDetails user)
		{
			return "Exact match";
		}
	}

	/**
	 * The username followed by the email in angle brackets, used in confirmation prompts.
	 */
	static String formatUser(final UserDetails user)
	{
		return user.getUsername() + " <" + user.getEmail() + ">";
	}
}
