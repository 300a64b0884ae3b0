/*
 * Shows a swipeable tutorial of image-and-title pages with a row of position dots and next/finish
 * buttons, then returns to the caller. onCreate builds the pager and dots, then reads
 * LEVEL_SELECTED from saved state or the launch intent. That value picks whether a close or a back
 * button is shown and which result is set. Selecting a page moves the highlighted dot and swaps
 * next for finish on the last dotted page. Selecting the page after it, or pressing finish or
 * close, ends the activity through finishWithResult.
 */
package com.welnora.findthedifference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import tutorial.TutorialPagerAdapter;

public class TutorialActivity extends MusicBoundActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
   private TutorialPagerAdapter adapter;
   private ViewPager pager;
   private AppCompatImageButton nextButton;
   private AppCompatImageButton finishButton;
   private LinearLayout dotsContainer;
   /**
    * One dot per page except the last; dotCount is their number and also the index of the final,
    * undotted page.
    */
   private ImageView[] dots;
   /**
    * Level passed in LEVEL_SELECTED, or -1 when none was given.
    */
   private int selectedLevel;
   private int dotCount;

   /**
    * Paired by index with tutorialTitles and handed to the pager adapter, so both arrays must keep
    * the same order and length.
    */
   private final int[] tutorialImages = {
       R.drawable.tutorial_tap,
       R.drawable.tutorial_double_tap,
       R.drawable.tutorial_differences_counter,
       R.drawable.tutorial_lives_counter,
       R.drawable.tutorial_hint,
       R.drawable.tutorial_zoom_in_out,
       R.drawable.tutorial_pause,
       R.drawable.tutorial_level_finish,
       R.drawable.tutorial_levels_medals,
       R.drawable.icon_navigation_check,
   };

   private final int[] tutorialTitles = {
       R.string.tutorial_tap,
       R.string.tutorial_double_tap,
       R.string.tutorial_differences_counter,
       R.string.tutorial_lives_counter,
       R.string.tutorial_hint,
       R.string.tutorial_zoom_in_out,
       R.string.tutorial_pause,
       R.string.tutorial_level_finish,
       R.string.tutorial_levels_medals,
       R.string.tutorial_last,
   };

    @Override
    public void onMusicReady()
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * With a level, returns RESULT_OK with the level in LEVEL_SELECTED; with -1, returns
     * RESULT_CANCELED and no data.
     */
    public void finishWithResult()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("LEVEL_SELECTED", selectedLevel);

        if(selectedLevel != -1)
        {
            setResult(RESULT_OK, returnIntent);
        }else
        {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

   @Override
   public void onPageScrollStateChanged(int state) { }

   @Override
   public void onPageSelected(int position) 
   {
       // Reaching the page past the last dot ends the tutorial; e.g. if the adapter reports 10
       // pages, dotCount is 9 and selecting page 9 finishes.
       if (position == dotCount)
       {
           finishWithResult();
       }else
       {
           // Every dot is reset before the selected one is marked, since the previously selected
           // page is not tracked.
           for (int i = 0; i < dotCount; i++)
           {
               dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_nonselected_item_dot));
           }

           dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_selected_item_dot));

           // On the last dotted page, the next button gives way to finish.
           if (position + 1 == dotCount)
           {
               nextButton.setVisibility(View.GONE);
               finishButton.setVisibility(View.VISIBLE);
           } else
           {
               nextButton.setVisibility(View.VISIBLE);
               finishButton.setVisibility(View.GONE);
           }
       }
   }

   @Override
   public void onClick(View v) 
   {
       if(v.getId() == finishButton.getId())
       {
           finishWithResult();
       }else
       {
           // Moves one page on; it wraps to page 0 only if the current page is dotCount or beyond.
           pager.setCurrentItem(pager.getCurrentItem() < dotCount? pager.getCurrentItem()+1 : 0);
       }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_tutorial);
       setupPager(findViewById(R.id.activity_tutorial));

       // Saved state takes precedence over the launch intent, so a recreated activity keeps its
       // level.
       Bundle extras = savedInstanceState;
       if(savedInstanceState == null)
       {
           extras = getIntent().getExtras();

           if(extras == null)
           {
               selectedLevel = -1;
           }
       }

       if(extras != null)
       {
           selectedLevel = extras.getInt("LEVEL_SELECTED", -1);
       }

       Button backBtn = findViewById(R.id.tutorial_button_back);
       backBtn.setOnClickListener(v -> onBackButtonClick(v));

       Button closeBtn = findViewById(R.id.tutorial_button_close);
       closeBtn.setOnClickListener(v -> onCloseButtonClick(v));

       // When opened for a level, only close is shown; otherwise only back.
       if(selectedLevel > -1)
       {
           backBtn.setVisibility(View.GONE);
       }else
       {
           closeBtn.setVisibility(View.GONE);
       }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
       super.onSaveInstanceState(outState);
       outState.putInt("LEVEL_SELECTED", selectedLevel);
   }

   public void setupPager(View contentView)
   {
       // hook up tutorial slider
       pager = contentView.findViewById(R.id.pager_introduction);
       nextButton = contentView.findViewById(R.id.btn_next);
       finishButton = contentView.findViewById(R.id.btn_finish);
       dotsContainer = contentView.findViewById(R.id.viewPagerCountDots);

       nextButton.setOnClickListener(this);
       finishButton.setOnClickListener(this);

       adapter = new TutorialPagerAdapter(this, tutorialImages, tutorialTitles, (View v) -> { goToNextPage(v); });
       pager.setAdapter(adapter);

       // on page change listener
       pager.setCurrentItem(0);
       pager.addOnPageChangeListener(this);

       createPageDots();
   }

   private void onBackButtonClick(View v)
   {
       onBackPressed();
       // onMusicReady is empty in this class, so this call has no effect here.
       onMusicReady();
   }

   private void onCloseButtonClick(View v)
   {
       finishWithResult();
       onMusicReady();
   }

   private void goToNextPage(View v)
   {
       pager.setCurrentItem(pager.getCurrentItem() < dotCount? pager.getCurrentItem()+1 : 0);
   }

   private void createPageDots()
   {
       // The adapter's last page gets no dot.
       dotCount = adapter.getCount() - 1;
       dots = new ImageView[dotCount];

       for (int i = 0; i < dotCount; i++)
       {

           dots[i] = new ImageView(this);
           dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_nonselected_item_dot));

           LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           // These margins are in pixels, not dp.
           params.setMargins(4, 0, 4, 0);

           dotsContainer.addView(dots[i], params);
       }

       // Marks the first page as selected; this needs at least one dot, so the adapter must report
       // two or more pages.
       dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_selected_item_dot));

   }
}
