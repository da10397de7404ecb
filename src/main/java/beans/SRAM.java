package beans;

import android.util.Log;
import android.util.SparseIntArray;

public class SRAM {


	private SparseIntArray sramRaw; // Raw RAM values in Int
	private String sramASCII;  //SRAM in ASCII gives the corresponding String characters built with raw values
	/**
	 * Integer.toHexString gives no leading zeros, so 0x0A and 0xA0 become "a" and "a0" and byte
	 * boundaries cannot be found again in the text.
	 */
	private String sramHEX;   //SRAM in Hex form (without leading 0)
	private int tempoBasse, tempoHaute, tempoBasseHum, tempoHauteHum;

	public SRAM() {
		super();
		this.sramRaw= new SparseIntArray();
		this.sramASCII = "";
		this.sramHEX = "";
	}	

	/**
	 * @return the sramRaw
	 */
	public SparseIntArray getSramRaw() {
		return sramRaw;
	}

	/**
	 * @param sramRaw the sramRaw to set
	 */
	public void setSramRaw(SparseIntArray sramRaw) {
		this.sramRaw = sramRaw;
	}


	/**
	 * Appends the raw values to sramASCII as characters
	 */
	public void setSramASCII() {

		Log.i("TESTT0", "#######");      
		Log.i("TESTT1", sramRaw.size()+"");
		// get returns 0 for a missing key, so these lines also work on an empty array.
		Log.i("GET0", sramRaw.get(0)+"");
		Log.i("GET1", sramRaw.get(1)+"");
		Log.i("GET2", sramRaw.get(2)+"");
		Log.i("GET3", sramRaw.get(3)+"");
		for(int i=0; i<sramRaw.size(); i++){
			// Goes by index 0..size-1 as keys, so it assumes the raw array is keyed in order from
			// 0. Each call appends again, so calling twice doubles the text.
			char a = (char) sramRaw.get(i);
			sramASCII +=a ;

		}
		Log.i("TESTT2", sramASCII);

	}

	/**
	 * Appends the raw values to sramHEX in hexadecimal form
	 */
	public void setSramHEX() {

		for(int i=0; i<sramRaw.size(); i++){

			sramHEX += Integer.toHexString(sramRaw.get(i));
		}
	}




	public void initTempos(String type){

		String t = "";
		String h = "";

		// Padding so that the separator searches below always terminate
		sramASCII=sramASCII + "??0!!0!!0!!" +"\u007F"+ "0!!0!!0!!0!!0!!0!!0!!";
		t ="0";
		h ="0";

		int premierPoint=0;
		int premierSep=0;
		int deuxiemeSep=0;
		int troisiemeSep=0;
		int quatriemeSep=0;
		if(type.equals("DS1923")) { 

			//trouve le premier point
			while(sramASCII.charAt(premierPoint)!=(char) 127){
				premierPoint++;
			}
			// The DS1923 fields start right after the first char 127; four "!!"-ended fields
			// follow.
			premierPoint++;

			// trouve la premiere barre
			premierSep=premierPoint;
			while(sramASCII.charAt(premierSep)!='!' 
					|| sramASCII.charAt(premierSep+1)!= '!'){
				premierSep++;
			}
			// Skips the "!!" pair; every substring below therefore ends at sep-2.
			premierSep=premierSep+2;

			// trouve la deuxieme barre
			deuxiemeSep=premierSep;
			while(sramASCII.charAt(deuxiemeSep)!='!' 
					|| sramASCII.charAt(deuxiemeSep+1)!= '!'){
				deuxiemeSep++;
			}
			deuxiemeSep=deuxiemeSep+2;

			// trouve la troisieme barre
			troisiemeSep=deuxiemeSep;
			while(sramASCII.charAt(troisiemeSep)!='!' 
					|| sramASCII.charAt(troisiemeSep+1)!= '!'){
				troisiemeSep++;
			}
			troisiemeSep=troisiemeSep+2;

			// trouve la quatrieme barre
			quatriemeSep=troisiemeSep;
			while(sramASCII.charAt(quatriemeSep)!='!' 
					|| sramASCII.charAt(quatriemeSep+1)!= '!'){
				quatriemeSep++;
			}
			quatriemeSep=quatriemeSep+2;


			// t, h, s et b sont les strings avec les valeurs en ASCII des 4 tempos
			t=sramASCII.substring(premierPoint, premierSep-2);
			h=sramASCII.substring(premierSep, deuxiemeSep-2);
			String s=sramASCII.substring(deuxiemeSep, troisiemeSep-2);
			String b=sramASCII.substring(troisiemeSep, quatriemeSep-2);

			t= t.replace("\u00ff", "0");
			h= h.replace("\u00ff", "0");
			s= s.replace("\u00ff", "0");
			b= b.replace("\u00ff", "0");


			Log.i("TEST", "#############");
			Log.i("TEST", sramASCII);
			// A field that is not 1 to 5 digits means the layout was not found, so all four fall
			// back to 0.
			if(!t.matches("\\d{1,5}") || !h.matches("\\d{1,5}") || !s.matches("\\d{1,5}") || !b.matches("\\d{1,5}")){
				Log.i("TEST", "NVRAM pas dans le bon format");
				t = "0";
				h = "0";
				s = "0";
				b = "0";
			} else {
				Log.i("TEST", "NVRAM est dans le bon format");
			}

			tempoBasse = Integer.parseInt(t);
			tempoHaute = Integer.parseInt(h);
			tempoBasseHum = Integer.parseInt(s);
			tempoHauteHum  = Integer.parseInt(b);
		} else {


			// trouve le premier point
			while(sramASCII.charAt(premierPoint)!='?' 
					|| sramASCII.charAt(premierPoint+1)!= '?'){
				premierPoint++;
			}
			// premierPoint sits on the second '?' here, so the field starts at premierPoint+1.
			premierPoint++;

			// trouve la premiere barre
			premierSep=premierPoint;
			premierSep++;
			while(sramASCII.charAt(premierSep)!='!' 
					|| sramASCII.charAt(premierSep+1)!= '!'){
				premierSep++;
			}
			premierSep=premierSep+2;

			// trouve la deuxieme barre
			deuxiemeSep=premierSep;
			while(sramASCII.charAt(deuxiemeSep)!='!' 
					|| sramASCII.charAt(deuxiemeSep+1)!= '!'){
				deuxiemeSep++;
			}
			deuxiemeSep=deuxiemeSep+2;

			// t et h et sont les strings avec les valeurs en ASCII des 2 tempos
			t=sramASCII.substring(premierPoint+1, premierSep-2);
			h=sramASCII.substring(premierSep, deuxiemeSep-2);

			t= t.replace("\u00ff", "0");
			h= h.replace("\u00ff", "0");

			// A field that is not 1 to 5 digits, as with "??!!", falls back to 0 with the other.
			if(!t.matches("\\d{1,5}") || !h.matches("\\d{1,5}")){
				t = "0";
				h = "0";
			}

			tempoBasse = Integer.parseInt(t);
			tempoHaute = Integer.parseInt(h);
		}





		Log.i("SRAM", "FIN LECTURE");
	}

	/**
	 * @return the sramHEX
	 */
	public String getSramHEX() {
		return sramHEX;
	}



	/**
	 * @return the tempoBasse
	 */
	public int getTempoBasse() {
		return tempoBasse;
	}

	/**
	 * @return the tempoHaute
	 */
	public int getTempoHaute() {
		return tempoHaute;
	}

	/**
	 * @return the tempoBasseHum
	 */
	public int getTempoBasseHum() {
		return tempoBasseHum;
	}

	/**
	 * @return the tempoHauteHum
	 */
	public int getTempoHauteHum() {
		return tempoHauteHum;
	}

	/**
	 * @return the sramASCII
	 */
	public String getSramASCII() {
		return sramASCII;
	}


	/**
	 * Methode d'affichage
	 */
	@Override
	public String toString() {
		return "SRAM [sramRaw=" + sramRaw + ", sramASCII=" + sramASCII + ", sramHEX=" + sramHEX + ", tempoBasse="
				+ tempoBasse + ", tempoHaute=" + tempoHaute + "]";
	}

}
