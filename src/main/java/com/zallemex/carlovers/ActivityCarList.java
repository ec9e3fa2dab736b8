/*
 * Shows one car company: its name, description and history come from the companies table, its logo
 * is loaded under the key "c" plus the company id, and one card per row of the cars table with the
 * same company_id is added to a vertical list. onCreate reads the id from the launching intent,
 * binds the views, wires the click handlers and the app bar listener, then fills the list and the
 * header. Tapping a car card opens ActivityViewCar with that car's id, and tapping the logo opens
 * ActivityShowImage with the same image key. As the app bar collapses, the back label, title and
 * toolbar background are recoloured from the scroll offset.
 */
package com.zallemex.carlovers;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tools.ActivityShowImage;
import tools.AppUtils;
import tools.ExpandableTextView;
import tools.TitledActivity;

public class ActivityCarList extends TitledActivity {
	    TextView backButton, titleView;
	    LinearLayout carsLayout;
	    AppBarLayout appBar;
	    CollapsingToolbarLayout collapsingToolbar;
	    Toolbar toolbar;
	    /**
	     * Read from the "company_id" intent extra in onCreate; it stays 0 when the extra is
	     * absent, and both queries then filter on company_id 0.
	     */
	    int companyId = 0;
	    ImageView companyImage;
	    String companyName = "";
	    ExpandableTextView historyView;
	    LinearLayout buttonToggle;
	    LinearLayout buttonToggleHistory;
	    ExpandableTextView descriptionView;
		
		/**
		 * Last vertical offset reported by the app bar listener: 0 when fully expanded, down to
		 * minus the scroll range when collapsed.
		 */
		int appBarOffset=0;
		boolean titleLight=false;
		void loadCompany()
		{
			// Each matching row is applied in turn, so if several rows share the id, the last
			// row's text is what stays shown.
			Cursor cursor = G.getDatabase().rawQuery("select * from companies where company_id = " + companyId, null);
			while (cursor.moveToNext()) {
	           
	              titleView.setText(AppUtils.getRowString(cursor,"name"));
	              descriptionView.setText(AppUtils.getRowString(cursor,"description"));
	              historyView.setText(AppUtils.getRowString(cursor, "history"));
	                AppUtils.getRowString(cursor, "history");
	            }
	        cursor.close();
		}
		
		void loadCars()
		{
			// Adds one card per matching row in query order; addView appends, so calling this a
			// second time would list each car twice.
			Cursor cursor = G.getDatabase().rawQuery("select * from cars where company_id = " + companyId, null);
			
			while (cursor.moveToNext()) {
				// car_id serves both as the image key for loadImage and as the string extra handed
				// to ActivityViewCar; it is final so the click listener can capture it.
				final String carId = AppUtils.getRowString(cursor, "car_id");
	      		final String carName = AppUtils.getRowString(cursor, "Name");
	      		// Inflated without a parent and attached to carsLayout only at the end of the
	      		// loop.
	      		View layout = G.getInflater().inflate(R.layout.list_all_single, null);
	      		TextView txtName = (TextView) layout.findViewById(R.id.txtName);
	      		CardView card = (CardView) layout.findViewById(R.id.layoutRoot);
	      		
	      		ImageView img = (ImageView)layout.findViewById(R.id.img);
		         		          		
	      		AppUtils.loadImage(this, carId, img, true);
		         		          	        
	                txtName.setText(carName);
	                
	                card.setOnClickListener(new View.OnClickListener() {
		                 
		                 @Override
		                 public void onClick(View v) {
		                	 Intent intent = new Intent(ActivityCarList.this, ActivityViewCar.class);
	                		 intent.putExtra("car_id", "" + carId);
		               		 startActivity(intent);
		                 }
		             });	            
	                AppUtils.applyTypefaces(card);
	                carsLayout.addView(layout);
	           }
			
			cursor.close();
		}
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.activity_company_car_list);
	        
	        
	    	backButton = (TextView)this.findViewById(R.id.txtBack);
	    	companyId = this.getIntent().getIntExtra("company_id", 0);
	    	companyName = this.getIntent().getStringExtra("company_name");
	    	descriptionView=(ExpandableTextView)findViewById(R.id.txtDesc);
	    	historyView = (ExpandableTextView)findViewById(R.id.txtHistory);
	    	companyImage = (ImageView)findViewById(R.id.img);
	    	titleView=(TextView)findViewById(R.id.txtTitle);
	    	carsLayout=(LinearLayout)findViewById(R.id.lytAll);
	    	appBar=(AppBarLayout)findViewById(R.id.appBar);
	    	collapsingToolbar=(CollapsingToolbarLayout)findViewById(R.id.collapsingToolbarLayout);
	    	toolbar=(Toolbar)findViewById(R.id.toolbar);
	    	toolbar.setPadding(0, 0, 0, 0);
	    	toolbar.setContentInsetsAbsolute(0, 0);
	    	
	    	// The logo key is "c" followed by the id, for example "c7" for company 7; the logo
	    	// click handler passes the same key to ActivityShowImage.
	    	AppUtils.loadImage(this, "c" + companyId, companyImage, false);        
	        backButton.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
	        buttonToggle= (LinearLayout) this.findViewById(R.id.button_toggle);
	        final TextView textToggle= (TextView) this.findViewById(R.id.text_toggle);
	        
	        buttonToggle.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The label is chosen from the state before toggling: an expanded text is
	                // about to collapse, so it gets read_more, otherwise close.
	                textToggle.setText(descriptionView.isExpanded() ? getString(R.string.read_more) : getString(R.string.close));
	                descriptionView.toggle();
	            }
	        });
	        
	        buttonToggleHistory= (LinearLayout) this.findViewById(R.id.button_toggle_history);
	        final TextView textToggleHistory= (TextView) this.findViewById(R.id.text_toggle_history);
	        buttonToggleHistory.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                textToggleHistory.setText(historyView.isExpanded() ? getString(R.string.read_more) : getString(R.string.close));
	                historyView.toggle();
	            }
	        });
	        int primaryColor = ContextCompat.getColor(this,R.color.colorPrimary);
	        // Keeps only the RGB bits of the primary colour as hex digits; the listener puts an
	        // alpha byte in front to build an #AARRGGBB string.
	        final String hex = Integer.toHexString(primaryColor & 0xFFFFFF);

	        // Fades the text colours and the toolbar background as the app bar collapses
	        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
	            @Override
	            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
	                appBarOffset=verticalOffset;
	                // total is the distance the app bar can scroll before only the toolbar
	                // remains; verticalOffset runs from 0 down to -total.
	                int total = collapsingToolbar.getHeight() - toolbar.getHeight();
	                // col climbs from 0 when expanded to 255 when collapsed: with total 400 and
	                // offset -200, 200*255/400 is 127, minus 255 gives -128, so col is 128.
	                int col = (((((total - Math.abs(verticalOffset)) * 255)/total) - 255));
	                col = Math.abs(col);

	                
	                // The back label goes from black to white as col rises; at col 128 it is mid
	                // grey.
	                backButton.setTextColor(Color.rgb(col,col,col));
	                int location[] = new int[2];
	                titleView.getLocationInWindow(location);
	                int x = location[0];
	                int y = location[1];
	                
	                // Past 240 the title fades from black to light grey: 241..255 gives 16..240.
	                if(col > 240) {
	                	int titleValue = (col - 240) * 16;
	                	titleView.setTextColor(Color.rgb(titleValue,titleValue, titleValue));
	                }
	                else {
	                	titleView.setTextColor(Color.rgb(0,0,0));
	                	titleLight = false;
	                }
	                
	                // col as two hex digits, zero-padded so that 10 becomes "0a"; it is the alpha
	                // of the toolbar colour, so the toolbar is transparent when expanded and solid
	                // primary colour when collapsed.
	                String colValueRaw =Integer.toString(col,16);
	                String colValue =  colValueRaw.length()>1?colValueRaw:"0" + colValueRaw;
	                
	                if(colValue.length() == 2)
	                    toolbar.setBackgroundColor(Color.parseColor("#" + colValue + hex));

	            }
	        });
	        
	        companyImage.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	               Intent intent = new Intent(ActivityCarList.this, ActivityShowImage.class);
	               intent.putExtra("imgID", "c" + companyId);
	               
	               startActivity(intent);
	            }
	        });
	        // Cards are added before the header text is set; the final applyTypefaces walks the
	        // whole window, covering the header views as well as the cards already added.
	        loadCars();
	        loadCompany();
	        AppUtils.applyTypefaces((ViewGroup)this.getWindow().getDecorView());
	    }

}
