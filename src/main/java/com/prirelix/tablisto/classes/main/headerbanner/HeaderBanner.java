/*
 * Represents one header banner, parsed from JSON and passed between components as a Parcelable.
 * populateFromJson fills the id fields and builds a portrait and a landscape HeaderBannerItem. On
 * non-tablet layouts it prefers the "-mobile" JSON variants when they exist. writeToParcel and the
 * Parcel constructor must keep the same field order. isSameBanner treats two banners as the same
 * only when both uuid and timestamp match.
 */
package com.prirelix.tablisto.classes.main.headerbanner;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;
import unnamed.DimensionUtils;

public class HeaderBanner implements Parcelable {
	
	private String	uuid;
	private String	label;
	String			link;
	private long	timestamp;
	
	HeaderBannerItem	portraitHeaderItem;
	HeaderBannerItem	landscapeHeaderItem;
	
	
	public HeaderBanner() {
		
	}
	
	
	/**
	 * optLong yields 0 when "timestamp" is absent, but getJSONObject throws JSONException when the
	 * chosen portrait or landscape key is missing.
	 */
	public final void populateFromJson( Context context, JSONObject jsonObject ) throws JSONException {
		uuid = DimensionUtils.getOptionalString( jsonObject, "uuid" );
		label = DimensionUtils.getOptionalString( jsonObject, "label" );
		link = DimensionUtils.getOptionalString( jsonObject, "link" );
		timestamp = jsonObject.optLong( "timestamp" );
		
		portraitHeaderItem = new HeaderBannerItem();
		landscapeHeaderItem = new HeaderBannerItem();
		
		// Each orientation is chosen independently. On a phone whose JSON has "portrait-mobile"
		// but no "landscape-mobile", portrait loads "portrait-mobile" while landscape falls back
		// to "landscape".
		boolean isPhoneLayout = !context.getResources().getBoolean( R.bool.is_tablet_size );
		String portraitLabel = "portrait";
		String landscapeLabel = "landscape";
		if ( isPhoneLayout && jsonObject.has( "portrait-mobile" ) ) {
			portraitLabel = "portrait-mobile";
		}
		if ( isPhoneLayout && jsonObject.has( "landscape-mobile" ) ) {
			landscapeLabel = "landscape-mobile";
		}
		
		landscapeHeaderItem.loadFromJson( jsonObject.getJSONObject( landscapeLabel ) );
		portraitHeaderItem.loadFromJson( jsonObject.getJSONObject( portraitLabel ) );
		
		
	}
	
	
	/**
	 * Rebuilds instances through the Parcel constructor, which reads fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<HeaderBanner>	CREATOR	= new Parcelable.Creator<HeaderBanner>() {
		                                                            
		                                                            @Override
		                                                            public HeaderBanner createFromParcel( Parcel source ) {
			                                                            HeaderBanner headerBanner = new HeaderBanner( source );
			                                                            return headerBanner;
		                                                            }
		                                                            
		                                                            
		                                                            @Override
		                                                            public HeaderBanner[] newArray( int size ) {
			                                                            HeaderBanner[] array = new HeaderBanner[size];
			                                                            return array;
		                                                            }
	                                                            };
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// This write order is the wire format; the Parcel constructor below must read the same
		// fields in the same order.
		dest.writeString( uuid );
		dest.writeString( label );
		dest.writeString(  link );
		dest.writeLong(  timestamp );
		dest.writeParcelable(  portraitHeaderItem, flags );
		dest.writeParcelable(  landscapeHeaderItem, flags );
	}
	
	public HeaderBanner( Parcel parcel ) {
		uuid = parcel.readString();
		label = parcel.readString();
		link = parcel.readString();
		timestamp = parcel.readLong();
		// HeaderBannerItem's class loader is passed so the nested Parcelable can be instantiated
		// on the reading side.
		portraitHeaderItem = parcel.readParcelable( HeaderBannerItem.class.getClassLoader() );
		landscapeHeaderItem = parcel.readParcelable( HeaderBannerItem.class.getClassLoader() );
	}
	
	
	/**
	 * A banner with the same uuid but a different timestamp counts as different. For example, uuid
	 * "a" with timestamps 5 and 6 returns false.
	 */
	public final boolean isSameBanner( HeaderBanner rhs ) {
		return rhs.uuid.equals( uuid ) && this.timestamp == rhs.timestamp;
	}
	
	
	@Override
	public String toString() {
		return "HeaderBanner [uuid=" + uuid + ", label=" + label + ", link=" + link + ", timestamp=" + timestamp
		        + ", portraitHeaderItem=" + portraitHeaderItem + ", landscapeHeaderItem=" + landscapeHeaderItem + "]";
	}
	
	
	
}
