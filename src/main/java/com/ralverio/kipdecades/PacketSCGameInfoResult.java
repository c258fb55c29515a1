/*
 * Checks a 12-byte game-info result packet and reads the user count, stored as a little-endian int
 * at offset 8.
 */
package com.ralverio.kipdecades;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameInfoResult extends Packet{	
	static final int SIZE_PACKET = 12;
	
	// Position
	static final int POSITION_USER_COUNT = 8;
	
	public PacketSCGameInfoResult( ByteBuffer byteBuffer ) throws PacketException{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		mByteBufer = byteBuffer;
		super.checkPacket();
    	// checkPacket accepts any self-consistent length, so the exact 12-byte size is enforced
    	// here.
    	if( byteBuffer.limit() != SIZE_PACKET ){
    		throw new PacketException( "illegal packet size[" + byteBuffer.limit() + "]" );
    	}
    	if( getID() != ID_SC_GAME_INFO_RESULT ){
    		throw new PacketException( "ID is wrong" );
    	}
	}

	int getUserCount(){
		return mByteBufer.getInt(POSITION_USER_COUNT);
	}
}
