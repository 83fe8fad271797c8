package lorritro.com.VoiceSynch;

import android.content.Context;
import android.media.AudioTrack;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecordFragment extends BaseFragment {

	// Refills the output buffer each period and queues it on the track
	public static class Listener2 implements AudioTrack.OnPlaybackPositionUpdateListener {
		@Override
		public void onMarkerReached(AudioTrack track) {

		}

		@Override
		public void onPeriodicNotification(AudioTrack track) {
			if(PLAY_OPTION==0)
				Guitar.FillBufferLahara();
			
			else if(PLAY_OPTION==1)
				Guitar.FillBufferSynth();
			
			else 
				SMandal.FillBufferCustomLorriTro();
			if(audioTrack2 != null)

			{

				// The whole of buffer2 is queued right after the fill, so the selected fill
				// routine must have finished updating it by this point.
				audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2*2);
				
				
				audioTrack2.play();

			}

		}
	}


	static Button play;
  static View view;

	// Pre-fills the track with four buffers, then starts playback and periodic refills
	static public class PlayThread2 extends Thread{
		  @Override
		  public void run(){
			  
			  
			  // Four filled buffers, 16384 shorts at the default size, are queued before play() so
			  // the track starts with audio already waiting.
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  
			  
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }


			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  
			  // The refill listener is attached only after play(), so periodic refills never
			  // overlap the four pre-fill writes above.
			  if(audioTrack2 != null)
			  {
				  audioTrack2.play();
				  

					playingSynth=true;
				MyListener2=new Listener2();
		    	
		    	audioTrack2.setPlaybackPositionUpdateListener(MyListener2);

			  }
		  }
		  
	}

    public static class ViewPagerAdapter extends PagerAdapter {
        // Declare Variables
        LayoutInflater inflater;
        Context context;
        
        String[] rank;


        public ViewPagerAdapter(Context context,

                                String[] rank) {
            this.context = context;
            this.rank = rank;

        }

        @Override
        public int getCount() {
            return rank.length;
        }
        
        @Override
        public float getPageWidth(int position) {
            // Both branches give 0.25, so every page takes a quarter of the pager width and four
            // show at once.
            return (float) ((position == 1) ? 0.25f : 0.25f);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself, so identity is the match; both
            // this cast and destroyItem's need the list layout's root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        @SuppressWarnings("deprecation")
        public Object instantiateItem(ViewGroup container, final int position) {
            // Declare Variables
            
            ImageView lock;

            // Get the inflater from the context
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.list, container,
                    false);

            // Get the TextViews and set their values from the
            // String array

          TextView txtrank = (TextView) itemView.findViewById(R.id.headline);

           lock=(ImageView)itemView.findViewById(R.id.image);

            
            // allowed must have at least rank.length entries; for any other value the lock keeps
            // its inflated visibility.
            if(allowed[position]==1)
            	
            	lock.setVisibility(View.INVISIBLE);


            txtrank.setText(rank[position]);
            
            // Gives each headline a per-page tag, for example "myview2" for position 2.
            txtrank.setTag("myview"+position);
            
            
            
            final int pos=position;
            	
            itemView.findViewById(R.id.viewpager).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  setEffect(pos);

                }
            });

            // Add the item view to the ViewPager
            ((ViewPager) container).addView(itemView);

            return itemView;
        }
        
       

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the item view from the ViewPager
            ((ViewPager) container).removeView((RelativeLayout) object);

        }
    }
    
    static Listener2 MyListener2;
	static AudioTrack audioTrack2=null;
	  static int OUT_BUFFER_SIZE2=2048;
		  /**
		   * Holds OUT_BUFFER_SIZE2*2 shorts, 4096 at the default 2048, and every write sends
		   * exactly that many, so resize the array and the write count together.
		   */
		  static short[] buffer2 = new short[OUT_BUFFER_SIZE2*2];
		/**
		 * 0 picks FillBufferLahara, 1 picks FillBufferSynth, and any other value falls through to
		 * FillBufferCustomLorriTro.
		 */
		static byte PLAY_OPTION=0;
	  public static boolean playingSynth=false;
	
}
