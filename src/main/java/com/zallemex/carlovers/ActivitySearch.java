/*
 * Provides a live car-name search: every edit of the search box runs a LIKE query on the cars
 * table of G's database. The matches refill the results list and ResultAdapter is told to redraw,
 * rendering each row through ResultViewHolder. The activity owns the results list and hands the
 * same instance to the adapter, so every change to it must be followed by notifyDataSetChanged.
 * Rows show the typed text in red and open ActivityViewCar with the row's car id when tapped.
 */
package com.zallemex.carlovers;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tools.AppUtils;
import tools.TitledActivity;

public class ActivitySearch extends TitledActivity {
  RelativeLayout actionBar;
  EditText searchBox;
  TextView clearButton;
  ListView resultList;
  ResultAdapter adapter;

  ArrayList<SearchResult> results = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);

    searchBox = (EditText)findViewById(R.id.edtSearchTitle);
    clearButton = (TextView)findViewById(R.id.txtClear);
    actionBar = (RelativeLayout)findViewById(R.id.actionBar);

    // The adapter keeps a reference to results rather than a copy, so the text watcher can clear
    // and refill the list in place.
    adapter = new ResultAdapter(results);

    ViewCompat.setElevation(actionBar, 6.0F);


    resultList = (ListView)findViewById(R.id.listView);
    resultList.setAdapter(adapter);

    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchBox.setText("");
        clearButton.setVisibility(View.INVISIBLE);
      }
    });

    // Re-enables the search box each time it is clicked.
    View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View v) {
        v.setEnabled(true);
      }
    };
    searchBox.setOnClickListener(clickListener);

    searchBox.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      // Runs after every edit, including the setText calls made here and by the clear button,
      // which re-enter this method.
      public void afterTextChanged(Editable s) {

        String searchText = searchBox.getText().toString();
        // Empty text hides the clear button, the no-result label and the list; the code below
        // still runs and clears the results.
        if(searchText.length() == 0){
          clearButton.setVisibility(View.INVISIBLE);
          findViewById(R.id.txtNoResult).setVisibility(View.GONE);
          resultList.setVisibility(View.GONE);
        }
        else
        clearButton.setVisibility(View.VISIBLE);

        Cursor cursor;
        // Exactly two spaces collapse to one: setText re-enters this watcher with " ", which trims
        // to empty and takes the clearing branch, and the selection moves to the end so typing
        // continues after the space.
        if (searchText != null && searchText.equals("  "))
        {
          searchBox.setText(" ");
          searchBox.setSelection(searchBox.getText().length());

        }
        else
        {

          searchText = searchText.trim();

          results.clear();
          if(searchText.length() > 0){
            // The trimmed text is bound as a parameter wrapped in % on both sides, so "a4" matches
            // any Name containing it; SQLite's LIKE ignores case for ASCII letters.
            cursor = G.getDatabase().rawQuery("select * from cars WHERE  Name like ? ;", new String[]{"%" + searchText + "%"});
            while (cursor.moveToNext()){
              int id = cursor.getInt(cursor.getColumnIndex("car_id"));
              String name = cursor.getString(cursor.getColumnIndex("Name")).trim();
              SearchResult result = new SearchResult();
              result.carId = id;
              result.name = name;
              results.add(result);
            }
            cursor.close();
            int size = cursor.getCount();
            // No rows shows the no-result label and hides the list; otherwise the list is shown
            // and the label hidden.
            if(size==0){
              adapter.notifyDataSetChanged();
              results.clear();
              adapter.notifyDataSetChanged();
              findViewById(R.id.txtNoResult).setVisibility(View.VISIBLE);
              resultList.setVisibility(View.GONE);
            }
            else {
              findViewById(R.id.txtNoResult).setVisibility(View.GONE);
              resultList.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
          }else {
            results.clear();
            adapter.notifyDataSetChanged();
          }

        }

      }
    });
    AppUtils.applyTypefaces((ViewGroup)getWindow().getDecorView());
  }

  /**
   * One matching row: the car id and its name with surrounding spaces trimmed.
   */
  class SearchResult{
    int carId;
    String name;
  }

  private class ResultAdapter extends ArrayAdapter<SearchResult> {

    ResultAdapter(ArrayList<SearchResult> array){
      super(G.getAppContext(), R.layout.list_all_single, array);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

      final SearchResult result = getItem(position);

      ResultViewHolder viewHolder;
      // A holder is built once per inflated row and kept in its tag, so recycled rows skip the
      // findViewById lookups.
      if (rowView == null) {

        rowView = G.getInflater().inflate(R.layout.list_all_single, parent, false);
        viewHolder = new ResultViewHolder(rowView);

        rowView.setTag(viewHolder);
      } else {
        viewHolder = (ResultViewHolder)rowView.getTag();
      }
      viewHolder.bind(result);
      return rowView;
    }

    private class ResultViewHolder {

      ImageView image;
      TextView usernameText;
      ImageView roundedImage;
      TextView nameText;
      CardView cardRoot;


      ResultViewHolder(View view) {
        usernameText = (TextView)view.findViewById(R.id.txtUserName);
        nameText = (TextView)view.findViewById(R.id.txtName);
        cardRoot = (CardView)view.findViewById(R.id.layoutRoot);
        roundedImage = (ImageView) view.findViewById(R.id.roundedImageView);
        image = (ImageView) view.findViewById(R.id.img);

      }

      /**
       * Runs on every scroll-in of the row. It reads the search box text trimmed, as the query
       * does.
       */
      void bind(final SearchResult result) {
        // The card's tag carries the car id.
        cardRoot.setTag(result.carId);

        // The image is looked up by the car id as a string.
        AppUtils.loadImage(ActivitySearch.this, "" + result.carId, image, true);
        String typedText = searchBox.getText().toString().trim();



        // Highlight the matched part of the name in red.
        if (result.name.toLowerCase().contains(typedText.toLowerCase())){
          // Example: name "Audi A4" and typed "a4" give startPos 5 and endPos 7.
          int startPos = result.name.toLowerCase().indexOf(typedText.toLowerCase());
          int endPos = startPos + typedText.length();

          // The substring comes from the original name, so the keyword keeps the name's own case,
          // "A4" in the example above.
          String keyword = result.name.substring(startPos,endPos);
          String coloredKeyword = "<font color='#ff0000';>"+keyword+"</font>";
          // Wraps every exact-case occurrence of keyword. result.name itself stays plain, so a
          // rebound row is highlighted afresh.
          String coloredName = result.name.replace(keyword , coloredKeyword);
          nameText.setText(Html.fromHtml(coloredName));
        }

        cardRoot.setOnClickListener(new View.OnClickListener(){

          @Override
          public void onClick(View v) {

            Intent intent = new Intent(ActivitySearch.this, ActivityViewCar.class);
            // The id is passed as a String extra under "car_id".
            intent.putExtra("car_id", ""+result.carId);
            startActivity(intent);

          }
        });
        // Each bind replays the appear animation and AppUtils.animateView, so a row animates
        // whenever it scrolls in.
        Animation animation = AnimationUtils.loadAnimation(ActivitySearch.this, R.anim.apear);
        cardRoot.startAnimation(animation);
        AppUtils.animateView(cardRoot);
      }

    }

  }
}
