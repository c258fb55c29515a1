/*
 * Base for fixed-layout binary packets held in a ByteBuffer. Each packet starts with a
 * little-endian int total length at offset 0 and an int ID at offset 4, followed by type-specific
 * fields. A subclass assigns mByteBufer and then calls checkPacket. After that, the accessors read
 * fields by absolute index, so the buffer's position is never moved.
 */
package com.ralverio.kipdecades;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class Packet {
	
	// Packet header
	public static final int POSITION_LENGTH = 0;
    public static final int POSITION_ID = 4;
	
	// Packet type
    public static final int ID_CS_CONNECT  = 0;
    public static final int ID_CS_DISCONNECT = 1;
    public static final int ID_CS_CUSTOMIZE = 2;
    public static final int ID_CS_GAME_INFO_REQUEST = 3;
    
    
    public static final int ID_SC_GAME_MAX = 0xFF;
    
    public static final int ID_SC_CONNECT_DONE = 0;
    public static final int ID_SC_GAME_START = 1;
    public static final int ID_SC_GAME_END = 2;
    public static final int ID_SC_UPDATE_USER_INFO = 3;
    public static final int ID_SC_GAME_INFO_RESULT = 4;
    
    
    public static final int ID_RESULT_OK = 0;
    public static final int ID_RESULT_VERSION_MISMATCH = 1;
    public static final int ID_RESULT_ALREADY_CONNECTED = 2;
    
    public static final int ID_ERROR_NETWORK_DISCONNECT = -1;
    public static final int ID_ERROR_TIME_OUT = -2;
    
    protected ByteBuffer mByteBufer;
    
    /**
     * mByteBufer must already be assigned. This sets little-endian order, requires at least the 8
     * header bytes, and then requires the stored length to equal the buffer's limit. For example,
     * a 12-byte buffer passes only if its first int reads 12.
     */
    public void checkPacket() throws PacketException{
    	mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
    	if( mByteBufer.limit() < 8 ){
    		throw new PacketException("Packet is too short: less than 8 byte");
    	}
    	if(  mByteBufer.limit() != mByteBufer.getInt(POSITION_LENGTH) ){
    		throw new PacketException("Packet length differ to Length value");
    	}
    }
    
    public int length(){
        return mByteBufer.getInt(POSITION_LENGTH);
    }
    
    public int getID(){
    	return mByteBufer.getInt(POSITION_ID);
    }
    
    public byte[] getByte(){
    	return mByteBufer.array();
    }
}
