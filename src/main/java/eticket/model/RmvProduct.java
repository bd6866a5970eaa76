/*
 * Product model for the RMV networks. parse decodes an EfsTicket byte record into stations, price
 * category, partner id and optional holder data. getFields turns those values into an ordered
 * display list and resolves the partner id to an operator short description through the
 * OperatorStore's loaded JSON array. parse and OperatorStore.loadOperators should both run before
 * the first getFields call, because the list is built only once.
 */
package eticket.model;

import android.util.Log;

import com.miravex.cumo.android.rmv.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ber.transaction.EfsTicket;
import app.support.StringUtils;
import transit.codes.Gender;

/** Information about the product that is capable of holding an electronic ticket.
 *
 */
public class RmvProduct extends Product implements Serializable {

	public RmvProduct(int network) {
		super(network);
	}

	public int priceCategory;
	public String fromStation;
	public String toStation;
	public String viaStation;
	public int tariffId; // used to look up the distribution partner in the operator list
	
	/**
	 * Display list built on the first getFields call and cached; later parse calls or operator
	 * reloads do not change it.
	 */
	public List<Field> fields;
	public String gender;
	public String birthday;
	public String holderName;
	
	@Override
	public List<Field> getFields(OperatorStore operatorStore) {
		if (this.fields == null) {
			this.fields = new ArrayList<Field>(7);
			String operatorCode;
			try {
				JSONObject operatorData = null;
				JSONArray operators = operatorStore.operators;
				if (operators != null) {
					try {
						int length = operators.length();
						for (int index = 0; index < length; index++) {
							JSONObject operator = operatorStore.operators.getJSONObject(index);
							// optInt yields 0 when "id" is missing, so such an entry matches a
							// tariffId of 0.
							if (operator.optInt("id") == this.tariffId) {
								operatorData = operator;
								break;
							}
						}
					} catch (JSONException ignored) {}
				}
				// getString throws when the matched operator has no "shortDesc"; the catch below
				// then uses an empty code.
				operatorCode = operatorData != null ? operatorData.getString("shortDesc") : "";
			} catch (JSONException e){
				Log.e(OperatorStore.class.getName(), "Could not get operator by ID: " + e.getMessage());
				operatorCode = "";
			}
			fields.add(new Field(R.string.eticket_prod_distpartner, operatorCode));
			// Rows with label 0 and an empty value act as spacers between groups.
			this.fields.add(new Field(0,""));
			this.fields.add(new Field(R.string.eticket_prod_tariffrel,""));
			this.fields.add(new Field(R.string.eticket_prod_from,this.fromStation));
			this.fields.add(new Field(R.string.eticket_prod_to,this.toStation));
			this.fields.add(new Field(R.string.eticket_prod_via,this.viaStation));
			this.fields.add(new Field(0,""));
			this.fields.add(new Field(R.string.eticket_prod_pricecat, Long.valueOf(this.priceCategory).toString()));
			this.fields.add(new Field(0,""));
			// Holder rows are added only when parse recognised a gender code.
			if (!StringUtils.isEmpty(this.gender)) {
				this.fields.add(new Field(R.string.eticket_prod_name, this.holderName));
				this.fields.add(new Field(R.string.eticket_prod_gender, this.gender));
				this.fields.add(new Field(R.string.eticket_prod_birthday, this.birthday));
			}
		}
		return this.fields;
	}

	@Override
	public boolean parse(byte[] encoded) {
		try {
			final EfsTicket eft = EfsTicket.fromBytes(encoded);
			final long price = eft.priceAmount.getValue();
			final long vatRate = eft.vatRate.getValue();
			this.priceCategory = eft.priceLevel.getValue() ;
			final long productId = eft.ticketTypeKey.getValue();
			// Station numbers are zero-padded to four digits, for example 42 becomes "0042".
			this.fromStation = String.format("%04d", eft.startStationId.ortNumer.value.getValue());
			this.toStation = String.format("%04d", eft.destinationStationId.ortNumer.value.getValue());
			this.viaStation = String.format("%04d", eft.viaStationId.ortNumer.value.getValue());
			this.tariffId = eft.partnerId.getOrgaNr();
			// Only CODE01 and CODE10 set a gender marker; for other codes the holder fields are
			// not filled.
			if (Gender.CODE01.equals(eft.passengerGender)) {
				this.gender = "@m";
			}
			if (Gender.CODE10.equals(eft.passengerGender)) {
				this.gender = "@f";
			}
			if (this.gender != null) {
				this.holderName = eft.passengerName.getValue();
				Date birthdate = eft.passengerBirthDate.getValue();
				// Date.getMonth is zero-based and getYear counts from 1900, for example month 2
				// and year 85 give "03/1985".
				this.birthday = String.format("%02d/%04d", birthdate.getMonth() + 1, birthdate.getYear() + 1900);
			}
		} catch (IllegalArgumentException iae) {
			return false;
		}
		return true;
	}

}
