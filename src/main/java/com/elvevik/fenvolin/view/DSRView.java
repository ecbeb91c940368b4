/*
 * Shows one shop rating row, with the name followed by the score and a rate whose sign picks the
 * arrow icon and the text.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.request.ShopDetailRequest;
import com.fenvolin.star.R;

public class DSRView extends LinearLayout{
    public DSRView(Context context,ShopDetailRequest.DSRItemInfo info) {
	super(context);
	LayoutInflater.from(context).inflate(R.layout.mlg_dsr_view, this);
	TextView dsrScoreTV = (TextView) findViewById(R.id.dsrScore);
	ImageView indicatorIV = (ImageView) findViewById(R.id.rateflag_icon);
	TextView rateTV = (TextView) findViewById(R.id.rate);
	dsrScoreTV.setText(info.name + info.score_value);
	rateTV.setText(info.rate_value);
	
	// The rate is parsed with "%" stripped. A negative value gets the down icon, the down color
	// and its absolute value, so "-1.5%" shows "1.5%". Zero shows the flat text and balance icon.
	// A positive value keeps the raw text and the layout's default icon.
	float fRate = strConvertToFloat(info.rate_value);
	if(fRate < 0)
	{
	    indicatorIV.setImageResource(R.drawable.mlg_down);
	    rateTV.setTextColor(getResources().getColor(R.color.mlg_dsr_down));
	    rateTV.setText(fRate * (-1.0f) + "%");
	} 
	else if (fRate == 0){
	    rateTV.setText("持平");
	    indicatorIV.setImageResource(R.drawable.mlg_balance);
	}
    }

    /**
     * Changes only the name and score text size; the int goes to setTextSize, which reads it in
     * sp.
     */
    public void setContextTextSize(int textSize){
	TextView dsrScoreTV = (TextView) findViewById(R.id.dsrScore);
	dsrScoreTV.setTextSize(textSize);
    }
    
    private float strConvertToFloat(String str){
	return Float.parseFloat(str.replaceAll("%",""));
    }
}
