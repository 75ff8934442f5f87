/*
 * Holds the Bluetooth link and vehicle status as two packed bytes. ble_statebyte carries
 * connection state, lock, crypt-key and update flags set on this side, while car_statebyte is
 * replaced whole from the vehicle's reported byte. Setters OR in or clear mask bits and getters
 * test them. The two update checks clear their flag when they report it, so each set is seen once.
 * isupdate compares both bytes and the RSSI against a snapshot and refreshes it, so a poller
 * reacts only to changes.
 */
package com.utils;

//存储状态（本地蓝牙连接，车辆的蓝牙锁状态）
public class State
{
	/**
	 * ble_statebyte layout: 0x04 crypt key ready, 0x08 key update, 0x10 password update, 0x20
	 * locked, and the top two bits hold the connection state.
	 */
	private static final byte blecryptkey_update_maskbit = 8;
	private static final byte blePASSWORD_UPDATE_maskbit = 8<<1;

	private static final byte cryptkeystate_maskbit = 4;
	/**
	 * Tested against car_statebyte, not ble_statebyte, so sharing the value 4 with the crypt key
	 * bit causes no clash.
	 */
	private static final byte accstate_maskbit = 4;

	/**
	 * Connection state uses the top two bits: 00 disconnected, 10 connected, 11 connecting. These
	 * casts give negative bytes, but comparisons still match because the masked byte and the
	 * constant sign-extend alike, e.g. a state of -64 masked with -64 gives -64.
	 */
	private static final byte bleconnectstate_maskbit = (byte) (3 << 6);
	private static final byte bledisconnected_maskbit = 0;
	private static final byte bleconnected_maskbit = (byte) (2 << 6);
	private static final byte bleconnecting_maskbit = (byte) (3 << 6);

	private static final byte blelockstate_maskbit = 2 << 4;
	private static final byte lockstate_maskbit = (1 << 1);

	private int rssi;
	private int temp_rssi;
	private byte ble_statebyte = 0;
	private byte car_statebyte = 0;
	private byte ble_statebyte_s = 0;
	private byte car_statebyte_s = 0;

	public boolean isupdate()
	{
		// Returns true once per change; the copies below make the next call return false until a
		// field moves again.
		if(ble_statebyte_s == ble_statebyte && car_statebyte_s == car_statebyte && temp_rssi == rssi)return false;
		ble_statebyte_s = ble_statebyte;
		car_statebyte_s = car_statebyte;
		temp_rssi = rssi;
		return true;
	}

	public void setrssi(int r)
	{
		rssi = r;
	}

	public void setblecryptkeyupdate()
	{
		ble_statebyte |= blecryptkey_update_maskbit;
	}
	public boolean isblecryptkeyupdate()
	{
		// Read-and-clear: a second call returns false unless the flag is set again.
		if((ble_statebyte & blecryptkey_update_maskbit) == blecryptkey_update_maskbit)
		{
			ble_statebyte &= (~blecryptkey_update_maskbit);
			return true;
		}
		return false;
	}

	public void setblepasswordupdate()
	{
		ble_statebyte |= (blePASSWORD_UPDATE_maskbit);
	}
	public boolean isblepasswordupdate()
	{
		if((ble_statebyte & (blePASSWORD_UPDATE_maskbit) )== blePASSWORD_UPDATE_maskbit)
		{
			ble_statebyte &= (~blePASSWORD_UPDATE_maskbit);
			return true;
		}
		return false;
	}

	public boolean isbleislocked()
	{
		return (ble_statebyte & blelockstate_maskbit) == blelockstate_maskbit;
	}

	public void setblelocked()
	{
		ble_statebyte |= blelockstate_maskbit;
	}
	public void setbleunlocked()
	{
		ble_statebyte &= (~blelockstate_maskbit);
	}

	public boolean isbleconnected()
	{
		return ((ble_statebyte & bleconnectstate_maskbit) == bleconnected_maskbit);
	}

	public boolean isbleconnecting()
	{
		return ((ble_statebyte & bleconnectstate_maskbit) == bleconnecting_maskbit);
	}

	public boolean isbledisconnected()
	{
		return ((ble_statebyte & bleconnectstate_maskbit) == bledisconnected_maskbit);
	}

	public void setbleconnected()
	{
		System.out.println("设置已经连接成功");
		ble_statebyte &= (~bleconnectstate_maskbit);
		ble_statebyte |= bleconnected_maskbit;
	}

	public void setbleconnecting(int time)
	{
		System.out.println("设置正在连接的" + time);
		// OR alone sets both state bits, so this yields connecting from any prior state.
		ble_statebyte |= bleconnecting_maskbit;
	}

	public void setbledisconnected()
	{
		ble_statebyte &= (~bleconnectstate_maskbit);
		// Losing the link also drops the crypt key state, so after a reconnect it must be set
		// again through setokcryptkey.
		setnocryptkey();
	}

	public boolean iscarunlocked()
	{
		// Bit 0x02 of the vehicle byte being set means unlocked.
		return (car_statebyte & lockstate_maskbit) == lockstate_maskbit;
	}

	public boolean iscaracconed()
	{
		return (car_statebyte & accstate_maskbit) == accstate_maskbit;
	}

	public void setacclockstate(byte stateAccLock)
	{
		// Overwrites every car bit, including ACC 0x04 and lock 0x02.
		car_statebyte = stateAccLock;
	}

	public boolean isokcryptkey()
	{
		return (ble_statebyte & cryptkeystate_maskbit) == cryptkeystate_maskbit;
	}

	public void setnocryptkey()
	{
		ble_statebyte &= (~cryptkeystate_maskbit);
	}

	public void setokcryptkey()
	{
		ble_statebyte |= cryptkeystate_maskbit;
	}
}
