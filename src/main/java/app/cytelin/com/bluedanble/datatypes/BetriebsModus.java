/*
 * Bits 1 and 2 mark channels 1 and 2 as saved when they are clear, bit 3 turns limit checking on
 * when set, and bits 6 and 7 are the two Kennung flags. Equality and hashing go by the byte alone.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

// wraps the operating mode byte of the logger and gives access to its bits
public class BetriebsModus implements Parcelable {
	
	private byte betriebsModus;
	
	public BetriebsModus(byte betriebsModusAsByte) {
		betriebsModus = betriebsModusAsByte;
	}
	
	public byte getValueAsByte() {
		return betriebsModus;
	}
	
	@Override
	public boolean equals(Object o) {
		if ( ! (o instanceof BetriebsModus)) {
			return false;
		}else {
			// und der inhalt ist 
			return (betriebsModus == ((BetriebsModus)o).betriebsModus);
		}
	}
	
	@Override
	public int hashCode() {
		// The byte is sign-extended before the addition, so hashes range from -111 to 144; equal
		// bytes still give equal hashes, as equals requires.
		return betriebsModus + 17;
	}

    // a cleared bit means the channel is saved
    public boolean isSavingChannel1On() {
        return (betriebsModus & 2) == 0;
    }

    public boolean isSavingChannel2On() {
        return (betriebsModus & 4) == 0;
    }

    public boolean isGrenzwertControllingOn() {
        return (betriebsModus & 8) != 0;
    }

    public boolean getBetriebsModusIsKennung1Zero() {
        return (betriebsModus & 0x40) == 0;
    }

    public boolean getBetriebsModusIsKennung2Set() {
        // Masking to 0..255 first makes this a test of bit 7; without the mask, a set top bit
        // reads as a negative byte and the test would fail.
        return (betriebsModus & 0xFF) >= 128;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(betriebsModus);
	}

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BetriebsModus> CREATOR
            = new Parcelable.Creator<BetriebsModus>() {
        public BetriebsModus createFromParcel(Parcel in) {
            return new BetriebsModus(in);
        }

        public BetriebsModus[] newArray(int size) {
            return new BetriebsModus[size];
        }
    };

    protected BetriebsModus(Parcel p) {
        betriebsModus = p.readByte();
    }

    public void setChannel(int channelNumber, boolean isOn) {
        if (isOn) {
            // Shifting by the channel number puts channel 1 at bit 1 (value 2) and channel 2 at
            // bit 2 (value 4), which matches the readers above; clearing the bit turns saving on,
            // so 0x06 with channel 1 switched on becomes 0x04.
            betriebsModus &= ~(1 << channelNumber);
        }else {
            betriebsModus |= 1 << channelNumber;
        }
    }

    public void setGrenzwertNutzenOn(boolean on) {
        if (on) {
            betriebsModus |= 8;
        }else {
            betriebsModus &= ~8;
        }
    }

    public boolean isSavingChannelOn(int channelNumber) {
        // Only channels 1 and 2 exist; any other number reports false.
        boolean status = false;

        switch (channelNumber) {
            case 1:
                status = isSavingChannel1On();
                break;

            case 2:
                status = isSavingChannel2On();
                break;
        }
        return status;
    }
}
