/*
 * An ArrayList of VerifiedNumber that can be filled from service JSON, searched by string and sent
 * through a Parcel. addServiceNumber accepts either an object holding a numberList array or a
 * single number object. Both routes build entries in addSingle from the number, numberVerifyState
 * and defaultNumber fields. Lookup and removal compare with VerifiedNumber.equals against the
 * given object, which may be a String.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifiedNumberList extends ArrayList<VerifiedNumber> implements Parcelable {
	private static final long serialVersionUID = -3743862523616593567L;
	
	public static enum JsonNode{
		numberList;
	}
	
	public VerifiedNumberList() { }

	public VerifiedNumberList(int capacity) {
		super(capacity);
	}

	public VerifiedNumberList(Collection<? extends VerifiedNumber> collection) {
		super(collection);
	}
	
	/**
	 * Reads the list in the form writeToParcel wrote it with writeList.
	 */
	protected VerifiedNumberList(Parcel in) {
		in.readList(this, VerifiedNumberList.class.getClassLoader());
	}

	/**
	 * Returns true whenever a numberList array is found, even if some of its entries are skipped.
	 */
	public boolean addServiceNumber(JSONObject json,boolean addPlus){
		boolean ret=false;
		try {
			JSONArray jsonList=json.getJSONArray(JsonNode.numberList.name());
			addAllServiceNumbers(jsonList, addPlus);
			ret=true;
		} catch (JSONException e) {
			// This fallback also runs when numberList is present but is not an array.
			ret=addSingle(json, addPlus);
		}
		
		return ret;
	}
	
	/**
	 * Returns false and adds nothing if the number field is missing or the VerifiedNumber
	 * constructor throws NumberParseException.
	 */
	private boolean addSingle(JSONObject json,boolean addPlus){
		boolean ret=false;
		try {
			String num = json.getString(VerifiedNumber.JsonNode.number.name());
			// An absent state defaults to the empty string, so the number counts as unverified.
			boolean isVerified = VerifiedNumber.JsonValue.VERIFIED.name().equals(
					json.optString(VerifiedNumber.JsonNode.numberVerifyState.name(), ""));
			boolean isDefault = json.optBoolean(VerifiedNumber.JsonNode.defaultNumber.name(), false);

			// With addPlus, "123" becomes "+123", and a number that already starts with "+" is
			// kept as it is.
			if(addPlus)
				num = (num.startsWith("+")) ? num : "+" + num;
			
			VerifiedNumber number = new VerifiedNumber(num, isVerified, isDefault);
			add(number);
			ret=true;
		} catch (NumberParseException e) {
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	/**
	 * Entries that are not JSON objects, or that addSingle rejects, are skipped without any
	 * signal.
	 */
	public void addAllServiceNumbers(JSONArray jsonList,boolean addPlus) {
		this.ensureCapacity(jsonList.length());
		for (int i = 0; i < jsonList.length(); ++i) {
			try {
				JSONObject jsonObject = jsonList.getJSONObject(i);
				addSingle(jsonObject, addPlus);
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public boolean remove(Object object) {
		// A String is first resolved with get(String); any other type returns false without
		// searching.
		if(object instanceof VerifiedNumber || object instanceof Phone || object instanceof String)
			return super.remove(object instanceof String ? get((String) object) : object);
		return false;
	}

	@Override
	public boolean contains(Object object) {
		for(VerifiedNumber number : this)
			if(number.equals(object))
				return true;
		return false;
	}

	public VerifiedNumber get(String entry) {
		for(VerifiedNumber number : this)
			if(number.equals(entry))
				return number;
		return null;
	}
	
	public VerifiedNumber getFirstVerifiedDefault() {
		for(VerifiedNumber number : this)
			if(number.isDefault() && number.isVerified())
				return number;
		return null;
	}
	
	public VerifiedNumber getFirstVerified() {
		for(VerifiedNumber number : this)
			if(number.isVerified())
				return number;
		return null;
	}
	
	/**
	 * Returns the first verified default number, or else the first verified number, or else null.
	 */
	public VerifiedNumber getFirstVerifiedPreferDefault(){
		VerifiedNumber num=getFirstVerifiedDefault();
		if(num==null) num=getFirstVerified();
		return num;
	}
	
	/**
	 * Keeps only verified numbers, as E.164 strings in list order.
	 */
	public String[] toStringArray(){
		int size=this.size();
		ArrayList<String> result=new ArrayList<String>(size);
		for(int i=0;i<size;i++){
			VerifiedNumber num=this.get(i);
			if(num.isVerified())
				result.add(num.getNumberE164());
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Includes every number whether verified or not.
	 */
	public String[] toStringArrayAll(){
		int size=this.size();
		ArrayList<String> result=new ArrayList<String>(size);
		for(int i=0;i<size;i++){
			VerifiedNumber num=this.get(i);
			result.add(num.getNumberE164());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Android uses this to rebuild the list through the Parcel constructor.
	 */
	public static final Parcelable.Creator<VerifiedNumberList> CREATOR
			= new Parcelable.Creator<VerifiedNumberList>() {
		public VerifiedNumberList createFromParcel(Parcel in) {
			return new VerifiedNumberList(in);
		}

		public VerifiedNumberList[] newArray(int size) {
			return new VerifiedNumberList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this);
	}
}
