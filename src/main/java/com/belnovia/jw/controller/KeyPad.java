package com.belnovia.jw.controller;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * On-screen keypad of the locked client: the digits 0 to 9, delete and clear. Each button reports
 * to the listener given.
 */
public class KeyPad extends JPanel
{
	public final JButton delButton = new JButton("Del");
	public final JButton clearButton = new JButton("Clear");

	public KeyPad(ActionListener listener)
	{
		setLayout(new GridLayout(4, 3));
		for (int i = 1; i <= 9; i++)
			addButton(new JButton(Integer.toString(i)), listener);
		addButton(delButton, listener);
		addButton(new JButton("0"), listener);
		addButton(clearButton, listener);
	}

	private void addButton(JButton button, ActionListener listener)
	{
		button.setFocusable(false);
		button.addActionListener(listener);
		add(button);
	}
}
