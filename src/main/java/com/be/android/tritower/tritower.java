/*
 * Runs a solitaire game with three peaked stacks in one landscape activity. It builds scaled card
 * bitmaps, places 30 card buttons on two absolute layouts, and deals a shuffled 52-card deck. The
 * player scores by tapping a face-up card one rank above or below the current card, with king and
 * ace wrapping. A countdown ends the game at zero, clearing the board opens a next-level dialog
 * with card and time bonuses, and running out of moves also ends the game. Click handlers, dialogs
 * and the timer share state through fields, which are saved to the instance bundle and redrawn in
 * onResume; scores go to a local SQLite table, and settings, highscore and help screens run as
 * child activities.
 */
package com.be.android.tritower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;

/**
 * The activity is its own click listener: onClick routes on view ids, 0–29 for cards and IMG_PAUSE
 * or IMG_HELP for the two HUD buttons.
 */
public class tritower extends Activity implements View.OnClickListener {
	/**
	 * One options object serves every decodeBitmap call. setupLayout turns off inScaled so
	 * resources decode at their stored pixel size, and decodeBitmap rewrites inSampleSize on each
	 * call.
	 */
	private BitmapFactory.Options bitmapConfig = new BitmapFactory.Options();
	static final String MY_DB_NAME = "triplestackDb";	
	static final String MY_DB_TABLE = "triplestack";	
	/**
	 * The running countdown. Pausing, dialogs and onPause cancel it, and resuming builds a new
	 * MyCount from the seconds in timer, because calling start again on a CountDownTimer begins
	 * from its full length.
	 */
	MyCount counter;
	/**
	 * Only indices 0–29 are filled: 0–9 are the bottom row, 10–27 the three stacks, 28 the current
	 * card and 29 the draw pile. Each button's view id equals its index, and onClick and
	 * checkSelect rely on that.
	 */
	ImageButton btn[] = new ImageButton[52];
	private AbsoluteLayout absoluteLayoutTop;
	private AbsoluteLayout absoluteLayoutBottom;
	private ImageButton ImgBtnPause;
	/**
	 * Both HUD ids lie above 29, so onClick never mistakes them for card buttons.
	 */
	private final int IMG_PAUSE = 100;
    private ImageButton ImgBtnHelp;
	private final int IMG_HELP = 101;
	private TextView txtScore;
	private TextView txtScoreLabel;
	private TextView txtLevel;
	private TextView txtLevelLabel;
	private TextView txtTimer;
	private TextView txtLeftCards;
	private TextView txtInputDialogTitle;
	private ImageButton ImgBtnTower1;
	private ImageButton ImgBtnTower2;
	private ImageButton ImgBtnTower3;
	private SharedPreferences prefs;
	private Vibrator vibrator;
	/**
	 * Seconds left as stored by MyCount.onTick. The timer text shows one less than this value, and
	 * pause, resume and the stop dialog rebuild the counter from timer*1000.
	 */
	long timer;
	int timebonus;
	int cardbonus;
	int timerStart;
	int counterLength;
	/**
	 * Milliseconds the countdown gets at level 1. Later levels subtract speedLevelTimeloss times
	 * the finished level, for example 202000 − 10000×1 = 192000 ms after level 1 at speed 200.
	 */
	int counterLengthStart;
	int speedLevel;
	int speedLevelTimeloss;
	int level;
	int score;
	int highscore;
	int highscoreScore;	  
	int highscoreLevel;	  
	String highscoreTimestamp;
	String highscoreUsername;
	/**
	 * The shuffled deck of card indices. Positions 0–27 are dealt to the tableau buttons with the
	 * same index, position 28 is the first current card, and 29–51 form the draw pile in order.
	 */
	int [] randomNumber = new int[52];
	/**
	 * 1 while the tableau card at that index is still on the board, 0 once it has been played.
	 */
	int [] btnVisible = new int[28];
	/**
	 * 1 once the tableau card is face up and may be played. newGame sets it for the bottom row and
	 * checkVisible sets it when both covering cards are gone.
	 */
	int [] btnEnable = new int[28];
	int [] imageArr = new int[52];
	/**
	 * Deck index 0–51 of the face-up card on button 28. checkSelect and checkLastCard reduce it to
	 * a rank 0–12 while comparing and then restore the full index.
	 */
	int cardId;
	int selectId;
	boolean start = false;
	int bonus;
	/**
	 * Tableau cards played this level. Reaching 28 means the board is clear and the next-level
	 * dialog follows.
	 */
	int invisibleCards = 0;
	/**
	 * Cards still in the draw pile: 23 after a deal, down by one on each draw.
	 */
	int leftCards;
	/**
	 * Deck position of the current card. It starts at 28 and each draw raises it, up to 51.
	 */
	int cardNumber;
	/**
	 * Number of peak cards (buttons 25–27) taken this level. The first, second and third peak
	 * score 500, 750 and 1000, whichever stack they come from.
	 */
	int tower;
	int cardCover;
	int cardType;
	int cardBorder;	
	int cardFont;
	String currentTimestamp;
	String username;
	int bonusScoreSeconds;
	int background;
	boolean tower1 = false;
	boolean tower2 = false; 
	boolean tower3 = false;
	/**
	 * Star image each peak shows once taken: 1 for 500, 2 for 750, 3 for 1000, and 0 before it is
	 * taken. onResume redraws the peaks from these values.
	 */
	int towerStar1 = 0;
	int towerStar2 = 0;
	int towerStar3 = 0;
	boolean vibration = true;
	boolean pause = false;
	boolean lastCard;
	boolean nextLevelDialogBoolean = false;
	/**
	 * This flag is not written to the bundle, while nextLevelDialogBoolean is. After a recreation
	 * only the saved flag is true, and onResume uses that to show the next-level dialog again;
	 * within one instance both are true, so the open dialog is not shown twice.
	 */
	boolean nextLevelDialogBooleanWithoutSave = false;
	boolean showInputDialogUsernameBoolean = false;
	/**
	 * The unsaved partner of showInputDialogUsernameBoolean, with the same role for the name
	 * dialog that nextLevelDialogBooleanWithoutSave has for the next-level dialog.
	 */
	boolean showInputDialogUsernameInternBoolean = false;
	boolean showStartDialogBoolean = false;
	boolean settingsBoolean = false;
	/**
	 * Card faces indexed by deck index. Indices r, r+13, r+26 and r+39 share rank r, in the suits
	 * kreuz, pik, herz and karo; rank 0 is the ace and rank 12 the king.
	 */
	BitmapDrawable [] imageArray = new BitmapDrawable[52];
	/**
	 * Fused card backs. setupGraphics fills slots 1–12, and getCoverElement picks one by
	 * cardCover.
	 */
	BitmapDrawable [] coverArray = new BitmapDrawable[13];
	BitmapDrawable empty;
	BitmapDrawable pauseButton;
	BitmapDrawable continueButton;
	BitmapDrawable helpButton;
	BitmapDrawable star500;
	BitmapDrawable star750;
	BitmapDrawable star1000;
	/**
	 * Streak counters for tableau cards played since the last draw. Each play adds
	 * pointsCardsTurned and raises it by 25 until cardsTurned reaches 10, so three plays in a row
	 * give 25+50+75 = 150 and the value stops rising at 250.
	 */
	int cardsTurned = 1;
	int pointsCardsTurned = 25;
	View mainlayout;
		
	private Bitmap fusedCard;
	private Canvas canvas;
	private Matrix matrix;
	private Bitmap decodedBitmap;
	/**
	 * Set by every decodeBitmap call to the height ratio of the bitmap just decoded.
	 * loadFusionedGraphic reads it right after decodeRankMask, so it holds the rank mask's
	 * ratio.
	 */
	private float cardScaleFactor;
	private Bitmap kreuz;
	private Bitmap pik;
	private Bitmap herz;
	private Bitmap karo;
	private Bitmap borderRed;
	private Bitmap borderWhite;
	private Bitmap maskCard;
	private Bitmap coverCard;	
	/**
	 * xdpi divided by 160. It is used only to size the start dialog's help and exit buttons, e.g.
	 * 240 dpi gives 1.5 and 75-pixel buttons.
	 */
	float dpiScalingFactor = 1f;
	private int dpi=0;
	private int screenWidth=0;
	private int screenHeight=0;
	private int cardWidth=0;
	private int cardHeight=0;
	private int starWidth=0;
	private int starHeight=0;
	private int buttonWidth=0;
	private int buttonHeight=0;
	/**
	 * Screen height over 320, reduced until the board fits the width. Every base size in
	 * setupLayout and every HUD text size is multiplied by it.
	 */
	private float scalingFactor=0;
	private int spaceBetweenCardsXAxis = 0;
	private int spaceBetweenCardsYAxis = 0;
	private int screenOffsetTop = 0;
	private int screenOffsetBottom = 0;
	private int screenLeftBorder = 0;
	private int screenRightBorder = 0;
	/**
	 * Horizontal margin of the start dialog's title buttons before dpi scaling. setupLayout lowers
	 * it to 5 on screens 240 pixels high.
	 */
	private int dialogMarginXAxis = 15;
	/**
	 * Base border width used in loadFusionedGraphic, where (20−12) gives the rank mask's vertical
	 * offset before scaling.
	 */
	private int normalBorderWidth = 20;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    	
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.mainnew);
		
		absoluteLayoutTop = (AbsoluteLayout) findViewById(R.id.absoluteLayoutTop);
		absoluteLayoutBottom = (AbsoluteLayout) findViewById(R.id.absoluteLayoutBottom);
		mainlayout = findViewById(R.id.mainlayout);
		// GetPreferences must follow the mainlayout lookup because it sets that view's background.
		// It must also come before setupLayout, whose graphics read the card type, border, font
		// and cover settings.
		GetPreferences();

		// setupLayout creates every card button and HUD view. The listener loop below and
		// changeCover would hit empty array slots if it ran later.
		setupLayout();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		// All 30 card buttons start disabled with no background until a game is dealt.
		for(int i=0;i<=29;i++){
			btn[i].setBackgroundDrawable(null);
			btn[i].setOnClickListener(this);
			btn[i].setEnabled(false);
		}

		ImgBtnPause.setOnClickListener(this);
		ImgBtnHelp.setOnClickListener(this);

		score = 0;
		level = 1;  
		txtLevel.setText(""+level);
		txtScore.setText(""+score);
		ImgBtnPause.setVisibility(View.INVISIBLE); 

		// changeCover needs the views and timerStart that were set above, and checkChangeLog reads
		// the prefs that GetPreferences stored.
		createDBAndDBTable();
		changeCover();  	
		checkChangeLog();
	}

	/**
	 * Builds every card face, card back, frame, button and star drawable at the sizes computed in
	 * setupLayout. onActivityResult runs it again after settings change, so a new card type,
	 * border or font takes effect.
	 */
	private void setupGraphics(){
		
		createCardBitmaps();
		int [] cards;
		
		// Card type 0 uses separate artwork for each rank. Any other type gives every rank the
		// same plain mask, and loadFusionedGraphic writes the rank text on it.
		if (cardType==0) {
			cards = new int [] {
					R.drawable.card1,
					R.drawable.card2,
					R.drawable.card3,
					R.drawable.card4,
					R.drawable.card5,
					R.drawable.card6,
					R.drawable.card7,
					R.drawable.card8,
					R.drawable.card9,
					R.drawable.card10,
					R.drawable.card11,
					R.drawable.card12,
					R.drawable.card13
				};
		}
		else {
			cards = new int [] {
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain,
					R.drawable.plain
				};
		}
			
		// One mask serves all four suits of a rank. It is decoded once and reused before the next
		// decodeRankMask replaces it, so each decode must stay directly before its four uses.
		decodeRankMask(cards[0],true,cardWidth, cardHeight);
		imageArray[0] = loadFusionedGraphic(kreuz, maskCard, "A");
		imageArray[13] = loadFusionedGraphic(pik, maskCard, "A");
		imageArray[26] = loadFusionedGraphic(herz, maskCard, "A");
		imageArray[39] = loadFusionedGraphic(karo, maskCard, "A");
		
		decodeRankMask(cards[1],true,cardWidth, cardHeight);
		imageArray[1] = loadFusionedGraphic(kreuz, maskCard, "2");
		imageArray[14] = loadFusionedGraphic(pik, maskCard, "2");
		imageArray[27] = loadFusionedGraphic(herz, maskCard, "2");
		imageArray[40] = loadFusionedGraphic(karo, maskCard, "2");
	
		decodeRankMask(cards[2],true,cardWidth, cardHeight);
		imageArray[2] = loadFusionedGraphic(kreuz, maskCard, "3");	
		imageArray[15] = loadFusionedGraphic(pik, maskCard, "3");
		imageArray[28] = loadFusionedGraphic(herz, maskCard, "3");
		imageArray[41] = loadFusionedGraphic(karo, maskCard, "3");
		
		decodeRankMask(cards[3],true,cardWidth, cardHeight);		
		imageArray[3] = loadFusionedGraphic(kreuz, maskCard, "4");
		imageArray[16] = loadFusionedGraphic(pik, maskCard, "4");
		imageArray[29] = loadFusionedGraphic(herz, maskCard, "4");
		imageArray[42] = loadFusionedGraphic(karo, maskCard, "4");
		
		decodeRankMask(cards[4],true,cardWidth, cardHeight);
		imageArray[4] = loadFusionedGraphic(kreuz, maskCard, "5");
		imageArray[17] = loadFusionedGraphic(pik, maskCard, "5");
		imageArray[30] = loadFusionedGraphic(herz, maskCard, "5");
		imageArray[43] = loadFusionedGraphic(karo, maskCard, "5");
		
		decodeRankMask(cards[5],true,cardWidth, cardHeight);
		imageArray[5] = loadFusionedGraphic(kreuz, maskCard, "6");
		imageArray[18] = loadFusionedGraphic(pik, maskCard, "6");
		imageArray[31] = loadFusionedGraphic(herz, maskCard, "6");
		imageArray[44] = loadFusionedGraphic(karo, maskCard, "6");
		
		decodeRankMask(cards[6],true,cardWidth, cardHeight);
		imageArray[6] = loadFusionedGraphic(kreuz, maskCard, "7");
		imageArray[19] = loadFusionedGraphic(pik, maskCard, "7");
		imageArray[32] = loadFusionedGraphic(herz, maskCard, "7");
		imageArray[45] = loadFusionedGraphic(karo, maskCard, "7");
		
		decodeRankMask(cards[7],true,cardWidth, cardHeight);
		imageArray[7] = loadFusionedGraphic(kreuz, maskCard, "8");
		imageArray[20] = loadFusionedGraphic(pik, maskCard, "8");
		imageArray[33] = loadFusionedGraphic(herz, maskCard, "8");
		imageArray[46] = loadFusionedGraphic(karo, maskCard, "8");
		
		decodeRankMask(cards[8],true,cardWidth, cardHeight);
		imageArray[8] = loadFusionedGraphic(kreuz, maskCard, "9");
		imageArray[21] = loadFusionedGraphic(pik, maskCard, "9");
		imageArray[34] = loadFusionedGraphic(herz, maskCard, "9");
		imageArray[47] = loadFusionedGraphic(karo, maskCard, "9");
		
		decodeRankMask(cards[9],true,cardWidth, cardHeight);
		imageArray[9] = loadFusionedGraphic(kreuz, maskCard, "10");
		imageArray[22] = loadFusionedGraphic(pik, maskCard, "10");
		imageArray[35] = loadFusionedGraphic(herz, maskCard, "10");
		imageArray[48] = loadFusionedGraphic(karo, maskCard, "10");
			
		decodeRankMask(cards[10],true,cardWidth, cardHeight);
		imageArray[10] = loadFusionedGraphic(kreuz, maskCard, "J");
		imageArray[23] = loadFusionedGraphic(pik, maskCard, "J");
		imageArray[36] = loadFusionedGraphic(herz, maskCard, "J");
		imageArray[49] = loadFusionedGraphic(karo, maskCard, "J");
					
		// The king mask is decoded before the queen's, but the faces still land in slots 12 and
		// 11, so the order of these blocks does not change the indices.
		decodeRankMask(cards[12],true,cardWidth, cardHeight);
		imageArray[12] = loadFusionedGraphic(kreuz, maskCard, "K");
		imageArray[25] = loadFusionedGraphic(pik, maskCard, "K");
		imageArray[38] = loadFusionedGraphic(herz, maskCard, "K");
		imageArray[51] = loadFusionedGraphic(karo, maskCard, "K");
		
		decodeRankMask(cards[11],true,cardWidth, cardHeight);
		imageArray[11] = loadFusionedGraphic(kreuz, maskCard, "Q");
		imageArray[24] = loadFusionedGraphic(pik, maskCard, "Q");
		imageArray[37] = loadFusionedGraphic(herz, maskCard, "Q");
		imageArray[50] = loadFusionedGraphic(karo, maskCard, "Q");
		
		//Covers
		coverArray[1] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover1,cardWidth, cardHeight));
		coverArray[2] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover2,cardWidth, cardHeight));
		coverArray[3] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover3,cardWidth, cardHeight));
		coverArray[4] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover4,cardWidth, cardHeight));
		coverArray[5] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover5,cardWidth, cardHeight));
		coverArray[6] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover6,cardWidth, cardHeight));
		coverArray[7] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover7,cardWidth, cardHeight));
		coverArray[8] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover8,cardWidth, cardHeight));
		coverArray[9] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover9,cardWidth, cardHeight));
		coverArray[10] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover10,cardWidth, cardHeight));
		coverArray[11] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover11,cardWidth, cardHeight));
		coverArray[12] = loadFusionedCoverGraphic(coverCard, generateCardCover(R.drawable.cover12,cardWidth, cardHeight));
	
				
		// A bare frame in the chosen border color. onClick shows it on the draw pile once the pile
		// is used up.
		if (cardBorder == 0) {
			empty = loadGraphic(R.drawable.borderwhite,false,cardWidth, cardHeight);
		}
		else {
			empty = loadGraphic(R.drawable.borderred,false,cardWidth, cardHeight);
		}
		
		pauseButton = loadGraphic(R.drawable.pause,false,buttonWidth, buttonHeight);
		continueButton = loadGraphic(R.drawable.resume,false,buttonWidth, buttonHeight);
		helpButton = loadGraphic(R.drawable.help,false,buttonWidth, buttonHeight);		
		
		star500 = loadGraphic(R.drawable.star500,false,starWidth, starHeight);
		star750 = loadGraphic(R.drawable.star750,false,starWidth, starHeight);
		star1000 = loadGraphic(R.drawable.star1000,false,starWidth, starHeight);	
		
		
	}
	
	/**
	 * Builds one card face by layering onto a copy of the suit bitmap: the rank mask first, then
	 * the border, then, for plain masks only, the rank text. It reads the shared cardScaleFactor,
	 * so it must run right after decodeRankMask.
	 */
	private BitmapDrawable loadFusionedGraphic(Bitmap baseGraphic,Bitmap bitmapMask, String value) {
		fusedCard = Bitmap.createBitmap(baseGraphic,0,0,baseGraphic.getWidth(),baseGraphic.getHeight());
		canvas = new Canvas(fusedCard);
		
		
		// The mask is drawn 8 base units down, scaled by the mask's height ratio; a ratio of 0.5
		// puts it 4 pixels below the top edge.
		canvas.drawBitmap(bitmapMask, 0, ((normalBorderWidth-12)*cardScaleFactor) , new Paint());
		
		if (cardBorder == 0) {
			canvas.drawBitmap(borderWhite, 0, 0, new Paint());
		}
		else {
			canvas.drawBitmap(borderRed, 0, 0, new Paint());
		}
		
		// Font choice 1–4 picks a bundled typeface, and any other value falls back to lato. Each
		// call loads the typeface from assets again.
		if (cardType==1) {
			Paint font = new Paint();
			
			Typeface tf;
				
			if (cardFont==1) {
				tf = Typeface.createFromAsset(getAssets(), "fonts/luckiestguy.ttf");
			}
			else if (cardFont==2) {
				tf = Typeface.createFromAsset(getAssets(), "fonts/baldercom.ttf");
			}
			else if (cardFont==3) {
				tf = Typeface.createFromAsset(getAssets(), "fonts/candal.ttf");
			}
			else if (cardFont==4) {
				tf = Typeface.createFromAsset(getAssets(), "fonts/daysone.ttf");
			}
			else {
				tf = Typeface.createFromAsset(getAssets(), "fonts/lato.ttf");
			}			
			
			font.setTypeface(tf);
			// The size and baseline scale with the board: at scalingFactor 1.5 the text is 33 px
			// and its baseline sits 34.5 px down. With left alignment, x = width/2 − textWidth/2
			// centers the measured text.
			font.setTextSize(22*scalingFactor);
			font.setTextScaleX(1.1f);
			font.setTextAlign(Paint.Align.LEFT);
			
			font.setAntiAlias(true);
			float size = font.measureText(value);
			canvas.drawText(value, fusedCard.getWidth()/2-size/2, 23*scalingFactor, font);
		}
		
		return new BitmapDrawable(fusedCard);
		
	}

	/**
	 * Centers the cover art on a copy of the frame and then draws the border over it. For example,
	 * a 63-pixel-wide frame and 57-pixel-wide art give an x offset of 3.
	 */
	private BitmapDrawable loadFusionedCoverGraphic(Bitmap baseGraphic,Bitmap bitmapMask) {
		fusedCard = Bitmap.createBitmap(baseGraphic,0,0,baseGraphic.getWidth(),baseGraphic.getHeight());
		canvas = new Canvas(fusedCard);
		
		canvas.drawBitmap(bitmapMask, (baseGraphic.getWidth()- bitmapMask.getWidth())/2 , (baseGraphic.getHeight() - bitmapMask.getHeight())/2 , new Paint());
		
		if (cardBorder == 0) {
			canvas.drawBitmap(borderWhite, 0, 0, new Paint());
		}
		else {
			canvas.drawBitmap(borderRed, 0, 0, new Paint());
		}
		
		return new BitmapDrawable(fusedCard);
	}
	
	/**
	 * Decodes the four suit bases for the chosen card type. The frame and both borders are decoded
	 * at the full card size so they line up exactly over the fused faces.
	 */
	private void createCardBitmaps(){
		if (cardType==0) {
			karo = decodeBitmap(R.drawable.cardkaro, false, cardWidth, cardHeight);
			herz = decodeBitmap(R.drawable.cardherz, false, cardWidth, cardHeight);
			pik = decodeBitmap(R.drawable.cardpik, false, cardWidth, cardHeight);
			kreuz = decodeBitmap(R.drawable.cardkreuz, false, cardWidth, cardHeight);
		}
		else {
			karo = decodeBitmap(R.drawable.cardkaroclassic, false, cardWidth, cardHeight);
			herz = decodeBitmap(R.drawable.cardherzclassic, false, cardWidth, cardHeight);
			pik = decodeBitmap(R.drawable.cardpikclassic, false, cardWidth, cardHeight);
			kreuz = decodeBitmap(R.drawable.cardkreuzclassic, false, cardWidth, cardHeight);
		}
		coverCard = decodeBitmap(R.drawable.cardcover, false, cardWidth, cardHeight);
		borderRed = decodeBitmap(R.drawable.borderred, false, cardWidth, cardHeight);
		borderWhite = decodeBitmap(R.drawable.borderwhite, false, cardWidth, cardHeight);
	}
	
	/**
	 * Shrinks the target so the art fits inside the frame: a 67×102 card gives a 63×97 target, and
	 * decodeBitmap then takes 95% of that.
	 */
	private Bitmap generateCardCover(int gId, int targetWidth, int targetHeight){
		return decodeBitmap(gId, false, (int)(targetWidth/1.063), (int)(targetHeight/1.046));
	}
	
	/**
	 * The mask covers the top part of the card, for example 102/2.4 = 42 pixels high. The sampling
	 * argument is ignored because false is always passed on, and the result goes into the shared
	 * maskCard.
	 */
	private void decodeRankMask(int gId, boolean sampling, int targetWidth, int targetHeight){	
		maskCard = decodeBitmap(gId, false, targetWidth,(int) (targetHeight/2.4));
	}
	
	private BitmapDrawable loadGraphic(int gId, boolean sampling, int targetWidth, int targetHeight) {
		return new BitmapDrawable(decodeBitmap(gId, sampling, targetWidth, targetHeight));
	}
	
	
	/**
	 * Decodes a resource and scales it to 95% of the requested size. Width and height are scaled
	 * on their own, so the aspect ratio follows the target rather than the source. Every call
	 * overwrites decodedBitmap, matrix and cardScaleFactor.
	 */
	private Bitmap decodeBitmap(int gId,boolean sampling, int targetWidth, int targetHeight){
		// BitmapFactory treats any inSampleSize of 1 or less as full size, so the 0 here decodes
		// every pixel. Only loadGraphic forwards its sampling flag, and all its calls pass false.
		if (sampling) {
			bitmapConfig.inSampleSize = 2;
		}
		else {
			bitmapConfig.inSampleSize = 0;
		}
		
		decodedBitmap = BitmapFactory.decodeResource(getResources(), gId, bitmapConfig);
		
		int width = decodedBitmap.getWidth();
		int height = decodedBitmap.getHeight();
		
		// For example, a 90-pixel-wide source with a 67-pixel target gives 67/90×0.95 ≈ 0.707.
		float scaleWidth = (float)(targetWidth/(float)width*0.95);
		float scaleHeight = (float)(targetHeight/(float)height*0.95);
		
		// Callers that need the height ratio read it right after this call, before the next decode
		// replaces it.
		cardScaleFactor = scaleHeight;
				
	    //Create a matrix for the manipulation
	    matrix = new Matrix();
	    // Resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // Recreate the new Bitmap
	    return  Bitmap.createBitmap(decodedBitmap, 0, 0, width, height, matrix, true); 
	}
		
	/**
	 * Sets base sizes meant for a 320-pixel-high screen, scales them by calculateScalingFactor,
	 * and then builds graphics, cards and HUD through createLayout.
	 */
	private void setupLayout(){
		bitmapConfig.inScaled = false;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
		dpi = (int)metrics.xdpi;
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		cardWidth = 45;
		cardHeight = 68;
		buttonHeight = 47;
		buttonWidth = 47;
		starWidth = 72;
		starHeight = 68;
		spaceBetweenCardsXAxis = 2;
		spaceBetweenCardsYAxis = 5;
		screenOffsetTop = 7;
		screenOffsetBottom = 6;

		// calculateScalingFactor reads cardWidth and spaceBetweenCardsXAxis while they still hold
		// their base values, so it has to run before they are scaled below.
		scalingFactor = calculateScalingFactor(screenWidth, screenHeight, dpi);
		
		cardWidth = (int)(cardWidth*scalingFactor);
		cardHeight = (int)(cardHeight*scalingFactor);
		buttonWidth = (int)(buttonWidth*scalingFactor);
		buttonHeight = (int)(buttonHeight*scalingFactor);
		starWidth = (int)(starWidth*scalingFactor);
		starHeight = (int)(starHeight*scalingFactor);
		screenOffsetTop = (int)(screenOffsetTop*scalingFactor);
		screenOffsetBottom = (int)(screenOffsetBottom*scalingFactor);
		spaceBetweenCardsXAxis = (int)(spaceBetweenCardsXAxis*scalingFactor);		
		// The row step is half a card height, so each stack row overlaps the row above it by half;
		// this replaces the base value of 5 set earlier.
		spaceBetweenCardsYAxis = cardHeight/2;		
		
		if (screenHeight == 240) {
			dialogMarginXAxis = 5;
		}
		
		createLayout();
	
	}

	/**
	 * Starts from height/320 and drops by 0.1 until the left stack clears the screen edge. On
	 * 800×480: factor 1.5, and 400 − (9 + 202.5) − 67.5 − 33.75 − 3 = 84.25, so it stays 1.5. On
	 * 480×320 the factor 1.0 leaves 29.5 and also stays.
	 */
	private float calculateScalingFactor(int screenWidth, int screenHeight,int dpi) {
		float scalingFactor = (float)screenHeight/320;
		dpiScalingFactor = (float)dpi/160;
		
		// shrink until the left deck keeps a margin of at least 5 pixels to the screen edge
		while ((screenWidth/2)-((spaceBetweenCardsXAxis*scalingFactor*3)+(cardWidth*scalingFactor*3))-(cardWidth*scalingFactor)-(cardWidth*scalingFactor/2)-(spaceBetweenCardsXAxis*scalingFactor) < 5) {
			scalingFactor = (float)(scalingFactor - 0.1);
		}
		
		return scalingFactor;
	}
				
	/**
	 * Graphics must exist first, because generateCardElement uses the cover drawables and
	 * createHUD uses the button and star drawables.
	 */
	private void createLayout(){
		setupGraphics();
		createCards();		
		createHUD();	
	}

	/**
	 * Places the middle, left and right stacks, the ten-card bottom row, and then the current card
	 * (28) and the draw pile (29) side by side at the top of the bottom layout, just left and
	 * right of center.
	 */
	private void createCards() {
		int positionX;
		int positionY;
		
		//Deck 2 - middle
		positionX = screenWidth/2;
		positionY = screenOffsetTop;		
		generateStack(positionX,positionY,1);
		
		//Deck 1 - left
		positionX = screenWidth/2 - (3*spaceBetweenCardsXAxis+3*cardWidth);
		positionY = screenOffsetTop;		
		// The left and right stack centers sit three card widths and three gaps from screen
		// center, for example 3×67 + 3×3 = 210 pixels at scalingFactor 1.5.
		generateStack(positionX,positionY,0);
		
		//Deck 3 - right
		positionX = screenWidth/2 + (3*spaceBetweenCardsXAxis+3*cardWidth);
		positionY = screenOffsetTop;
		generateStack(positionX,positionY,2);

		//Bottom row
		positionX = screenWidth/2-spaceBetweenCardsXAxis/2-5*cardWidth-4*spaceBetweenCardsXAxis;
		// positionY still equals screenOffsetTop. The stacks step down three times by
		// spaceBetweenCardsYAxis, so the bottom row takes the fourth step.
		positionY = spaceBetweenCardsYAxis*3+positionY;
		generateCardRow(positionX,positionY,10);
		
		//Current card
		generateCardElement(screenWidth/2-cardWidth-spaceBetweenCardsXAxis/2,0,"bottom",28);  
	
		//mini Deck
		generateCardElement(screenWidth/2+spaceBetweenCardsXAxis/2,0,"bottom",29);

		
	}

	/**
	 * Creates the score, level, timer and cards-left labels, the help and pause buttons, and three
	 * star buttons over the peak positions. Widths and heights go through setTextViewPosition,
	 * while positions are computed in pixels here.
	 */
	private void createHUD() {
		//Top and Bottom Hud create
		//Time
		txtTimer = generateTextView("txtTimer", 30, "100");
		// The timer sits just left of the current card and is right-aligned so it ends next to the
		// card; the cards-left count mirrors it on the right of the draw pile.
		txtTimer = setTextViewPosition(60, 36, (int)(screenWidth/2-cardWidth-spaceBetweenCardsXAxis-70*scalingFactor), (int)(cardHeight-36*scalingFactor), txtTimer);
		txtTimer.setGravity(Gravity.RIGHT);
		absoluteLayoutBottom.addView(txtTimer);
		
		//Left Cards
		txtLeftCards = generateTextView("txtLeftCards", 30, "23");
		txtLeftCards = setTextViewPosition(60, 36, (int)(screenWidth/2+cardWidth+spaceBetweenCardsXAxis+10*scalingFactor), (int)(cardHeight-36*scalingFactor), txtLeftCards);
		absoluteLayoutBottom.addView(txtLeftCards);

		//ScoreLabel
		txtScoreLabel = generateTextView("txtScoreLabel", 24, ""+getText(R.string.score));
		txtScoreLabel = setTextViewPosition(-2, -2, (int)(10*scalingFactor), (int)(cardHeight-30*scalingFactor), txtScoreLabel);
		absoluteLayoutBottom.addView(txtScoreLabel);
		
		//Score
		txtScore = generateTextView("txtScore",24, "999");
		// The width comes from measuring five characters, which leaves room for a five-digit
		// score.
		txtScore = setTextViewPosition((int)txtScore.getPaint().measureText("#####"),  -2, (int)(10*scalingFactor), (int)(cardHeight-28*2*scalingFactor), txtScore);
		absoluteLayoutBottom.addView(txtScore);

		//LevelLabel
		txtLevelLabel = generateTextView("txtLevelLabel",24, ""+getText(R.string.level));
		txtLevelLabel = setTextViewPosition(-2,-2,(int)(screenWidth-txtLevelLabel.getPaint().measureText(""+getText(R.string.level))-10*scalingFactor), (int)(cardHeight-30*scalingFactor), txtLevelLabel);
		txtLevelLabel.setGravity(Gravity.LEFT);
		absoluteLayoutBottom.addView(txtLevelLabel);
		
		//Level
		txtLevel = generateTextView("txtLevel", 24, "lv");
		txtLevel.setPadding(0, 0, 0, 0);
		// refreshHUD moves this label again depending on whether the level has one digit or two.
		txtLevel = setTextViewPosition(-2,-2,(int)(screenWidth-txtLevel.getPaint().measureText("10")-5*scalingFactor), (int)(cardHeight-28*2*scalingFactor), txtLevel);
		txtLevel.setGravity(Gravity.LEFT);
		absoluteLayoutBottom.addView(txtLevel);

		ImgBtnHelp = new ImageButton(getApplicationContext());
		// Both HUD buttons carry fixed ids so onClick can tell them apart from card buttons; the
		// star buttons below get no id and no listener.
		ImgBtnHelp.setId(IMG_HELP);
		ImgBtnHelp.setBackgroundDrawable(helpButton.getCurrent());
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, (int)(screenWidth-buttonWidth-9*scalingFactor), screenOffsetTop );        
		ImgBtnHelp.setLayoutParams(layoutParams);
		absoluteLayoutTop.addView(ImgBtnHelp);

		//PauseButton
		ImgBtnPause = new ImageButton(getApplicationContext());
		ImgBtnPause.setId(IMG_PAUSE);
		ImgBtnPause.setBackgroundDrawable(pauseButton.getCurrent());
		AbsoluteLayout.LayoutParams layoutParams1 = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, (int)(9*scalingFactor), screenOffsetTop );        
		ImgBtnPause.setLayoutParams(layoutParams1);
		absoluteLayoutTop.addView(ImgBtnPause);

		//Tower Hud
		//Tower1
		ImgBtnTower1 = new ImageButton(getApplicationContext());
		ImgBtnTower1.setBackgroundDrawable(star500.getCurrent());
		AbsoluteLayout.LayoutParams layoutParams2 = new AbsoluteLayout.LayoutParams(starWidth, starHeight, 
				screenWidth/2-(3*spaceBetweenCardsXAxis+3*cardWidth)-starWidth/2, screenOffsetTop);        
		ImgBtnTower1.setLayoutParams(layoutParams2);
		absoluteLayoutTop.addView(ImgBtnTower1);  
		
		//Tower2
		ImgBtnTower2 = new ImageButton(getApplicationContext());
		ImgBtnTower2.setBackgroundDrawable(star500.getCurrent());
		AbsoluteLayout.LayoutParams layoutParams3 = new AbsoluteLayout.LayoutParams(starWidth, starHeight, screenWidth/2-starWidth/2, screenOffsetTop);        
		ImgBtnTower2.setLayoutParams(layoutParams3);
		absoluteLayoutTop.addView(ImgBtnTower2); 
		
		//Tower3
		ImgBtnTower3 = new ImageButton(getApplicationContext());
		ImgBtnTower3.setBackgroundDrawable(star500.getCurrent());
		AbsoluteLayout.LayoutParams layoutParams4 = new AbsoluteLayout.LayoutParams(starWidth, starHeight, screenWidth/2+(3*spaceBetweenCardsXAxis+3*cardWidth)-starWidth/2, screenOffsetTop);        
		ImgBtnTower3.setLayoutParams(layoutParams4);
		absoluteLayoutTop.addView(ImgBtnTower3);  
	}
	
	/**
	 * Sizes are in raw pixels scaled like the cards, so HUD text grows and shrinks with the board
	 * rather than with the system font size.
	 */
	private TextView generateTextView(String id, int fontSize, String text){
		TextView textView = new TextView(getApplicationContext());
		// Raw pixels, scaled like the cards.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(fontSize*scalingFactor));
		textView.setText(text);
		textView.setTextColor(Color.WHITE);	  
		return textView;
	}
	
	/**
	 * Width and height are base units multiplied by scalingFactor, while posX and posY are used as
	 * given.
	 */
	private TextView setTextViewPosition(int width, int height, int posX, int posY, TextView textView){
		
		int textWidth = (int)(width*scalingFactor);
		int textHeight = (int)(height*scalingFactor);
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(textWidth, textHeight, posX, posY);
		textView.setLayoutParams(layoutParams);
		return textView;
	}
	
	/**
	 * Lays out one six-card stack centered on positionX: one peak, two cards under it, three under
	 * those. A stack id of 0, 1 or 2 picks the left, middle or right block of button ids, e.g. the
	 * middle stack uses 26, then 21–22, then 13–15.
	 */
	private void generateStack(int positionX, int positionY, int id){		
		int cardId = 0;
		
		int posX = positionX-(cardWidth/2);
		int posY = positionY;
		
		if(id==0)cardId=25;
		if(id==1)cardId=26;
		if(id==2)cardId=27;
	    
	    //Card Card0 Position
	    generateCardElement(posX,posY,"top",cardId);
	 	  
	    // The second row holds two cards straddling positionX with half a gap on each side.
	    posX = posX-(cardWidth/2)-spaceBetweenCardsXAxis/2;
	    posY = posY+spaceBetweenCardsYAxis;

	    if(id==0)cardId=19;
		if(id==1)cardId=21;
		if(id==2)cardId=23;

		//Card Card1 Position
	    generateCardElement(posX,posY,"top",cardId);
	    
	    posX = positionX+spaceBetweenCardsXAxis/2; 

	    if(id==0)cardId=20;
		if(id==1)cardId=22;
		if(id==2)cardId=24;
	    
	    //Card Card2 Position
	    generateCardElement(posX,posY,"top",cardId);
	    
	    // The third row holds three cards: one centered on positionX and one a card width plus a
	    // gap to each side.
	    posX = positionX-cardWidth-(cardWidth/2)-spaceBetweenCardsXAxis;
	    posY = posY+spaceBetweenCardsYAxis;

	    if(id==0)cardId=10;
		if(id==1)cardId=13;
		if(id==2)cardId=16;
	    
	    //Card Card3 Position
	    generateCardElement(posX,posY,"top",cardId);
	    
	    posX = positionX-(cardWidth/2);
	    
	    if(id==0)cardId=11;
		if(id==1)cardId=14;
		if(id==2)cardId=17;
	    
	    //Card Card4 Position
	    generateCardElement(posX,posY,"top",cardId);

	    posX = (cardWidth/2)+positionX+spaceBetweenCardsXAxis;

	    if(id==0)cardId=12;
		if(id==1)cardId=15;
		if(id==2)cardId=18;
	    
	    //Card Card5 Position
	    generateCardElement(posX,posY,"top",cardId);
	}
	
	private void generateCardRow(int positionX, int positionY, int count){
		int posX = positionX;
	    int posY = positionY;
	    
	    // Records the pixel edges of the bottom row; nothing else in the shown code reads them.
	    screenLeftBorder = positionX;
	    
	    for(int i=0; i<count;i++) {	    	
	    	generateCardElement(posX,posY,"top",i);
	    	posX = posX + cardWidth + spaceBetweenCardsXAxis;
	    }
	    
	    screenRightBorder = posX-spaceBetweenCardsXAxis;
	}
		  
	/**
	 * Creates one face-down card button. Its view id and its btn slot both equal id, which is what
	 * makes btn[v.getId()] and randomNumber[v.getId()] line up in onClick.
	 */
	private void generateCardElement(int positionX, int positionY, String targetLayout, int id){
	    ImageButton imageButton = new ImageButton(getApplicationContext());
	    imageButton.setImageDrawable(getCoverElement());  	    
	    imageButton.setId(id);
	    btn[id] = imageButton;
	    AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(cardWidth, cardHeight, positionX, positionY);
	    imageButton.setLayoutParams(layoutParams);
	    
	    if(targetLayout.equals("top")){
	    	absoluteLayoutTop.addView(imageButton);
	    }

	    if(targetLayout.equals("bottom")){
	    	absoluteLayoutBottom.addView(imageButton);
	    }
	}
   
	/**
	 * Any cardCover outside 0–12 is reset to 0 before indexing, so a bad stored preference cannot
	 * step past coverArray.
	 */
	private Drawable getCoverElement() {	
		//Getting Cover Preferences
		if (cardCover<0 || cardCover>12) {
			cardCover = 0;
		}
		return coverArray[cardCover];
	}	

	private void log(String log) {
		Log.i("Triple Stack: ", log);		
	}

  	/**
  	 * Button 28 or 29 draws from the pile, a tableau tap goes to checkSelect, and the pause and
  	 * help buttons are handled last; exceptions in the draw, pause and help branches are
  	 * swallowed.
  	 */
  	@Override
  	public void onClick(View v) {
    	if(v.getId()==28||v.getId()==29){
        	try{
          		// The draw moves cardNumber through positions 29–51 and resets the streak to 25
          		// points. Starting at 28, 23 draws reach 51 and leave leftCards at 0.
          		if(cardNumber<51){ 
            		cardNumber=cardNumber+1; 
            		leftCards--;
            
            		pointsCardsTurned=25;
            		cardsTurned=1;
		            btn[28].setImageDrawable(imageArray[randomNumber[cardNumber]]);
		            cardId = randomNumber[cardNumber];
		            txtLeftCards.setText(""+leftCards);
		            
		            // Once the last pile card is turned, the game ends unless a face-up tableau
		            // card still fits.
		            if(leftCards == 0){
		            	checkLastCard();
		            }
	          	}
	          	else{
	          		//Mini Deck Card Empty
	          		btn[29].setImageDrawable(empty); 
	          	}
        
	          	if(cardNumber==51){
	          		//Mini Deck
	            	btn[29].setImageDrawable(empty);          
	            
	            }
	        }
	        catch(Exception e){
	        }
	    }
	    else{   
	       	// Passes the tapped card's deck index together with its board position.
	       	if(v.getId()<28){
	       		checkSelect(randomNumber[v.getId()],v.getId());
	        }
	        else{     
	          	if(v.getId()==IMG_PAUSE){
		            try{ 
		            	// Resuming builds a fresh counter from the stored seconds and re-enables
		            	// all 30 cards; pausing cancels the counter and disables them.
		            	if(pause){   
		               		ImgBtnPause.setBackgroundDrawable(pauseButton.getCurrent());
		               		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, (int)(9*scalingFactor),screenOffsetTop );
		               		ImgBtnPause.setLayoutParams(layoutParams);
		               		pause = false;
		               		counter = new MyCount(timer*1000,1000);
		               		counter.start();              
		               		for(int i=0;i<=29;i++){            	
		                 		btn[i].setEnabled(true);           	 
		               		}
		               		
		            	}
		              	else{
		                	ImgBtnPause.setBackgroundDrawable(continueButton.getCurrent());
		                		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, (int)(9*scalingFactor),screenOffsetTop);
		                		ImgBtnPause.setLayoutParams(layoutParams);
		                		pause = true;
		                		counter.cancel();
		                		for(int i=0;i<=29;i++){            	
	                 				btn[i].setEnabled(false);           	 
		                		}
		                	
		               	}
		              }
		              catch(Exception e){
		              }
		        }
		        else if(v.getId()==IMG_HELP){     
	        		// Stops the clock while help is open. onResume restarts it with a new counter
	        		// when the activity comes back, as long as the game is not paused.
	        		try {	        			  
			                if(start){
			                	if(!pause){
			                		counter.cancel();
			                	}
			                }
			                
			                showStartDialogBoolean=false;
			                Intent infoIntent = new Intent(getApplicationContext(),tritowerinfo.class);
			                startActivityForResult(infoIntent,2);
			                
			          	}
			          	catch(Exception e){
			          	}
		        }
	    	}
	    }
  	}

  	/**
  	 * Saves every field the board needs to be rebuilt, under keys that onRestoreInstanceState
  	 * reads back one for one. The unsaved flags stay false in a new instance, which onResume
  	 * relies on.
  	 */
  	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    savedInstanceState.putBoolean("si_start",start);
	    savedInstanceState.putBoolean("si_pause", pause);
	    savedInstanceState.putBoolean("si_nextLevelDialogBoolean", nextLevelDialogBoolean);
	    savedInstanceState.putBoolean("si_showInputDialogUsernameBoolean", showInputDialogUsernameBoolean);
	    savedInstanceState.putBoolean("si_lastCard", lastCard);
	    savedInstanceState.putBoolean("si_tower1", tower1);
	    savedInstanceState.putBoolean("si_tower2", tower2);
	    savedInstanceState.putBoolean("si_tower3", tower3);
	    savedInstanceState.putBoolean("si_settingsBoolean", settingsBoolean);
	    savedInstanceState.putInt("si_tower", tower);
	    savedInstanceState.putLong("si_timer",timer);
	    savedInstanceState.putInt("si_cardsTurned", cardsTurned);
	    savedInstanceState.putInt("si_pointsCardsTurned", pointsCardsTurned);	    
	    savedInstanceState.putInt("si_score",score);
	    savedInstanceState.putInt("si_highscore",highscore);
	    savedInstanceState.putInt("si_level",level);
	    savedInstanceState.putInt("si_bonus",bonus);
	    savedInstanceState.putInt("si_invisibleCards",invisibleCards);
	    savedInstanceState.putInt("si_cardId",cardId);
	    savedInstanceState.putInt("si_selectId",selectId);
	    savedInstanceState.putInt("si_leftCards",leftCards);
	    savedInstanceState.putInt("si_cardNumber",cardNumber);
	    savedInstanceState.putInt("si_towerStar1", towerStar1);
	    savedInstanceState.putInt("si_towerStar2", towerStar2);
	    savedInstanceState.putInt("si_towerStar3", towerStar3);
	    savedInstanceState.putIntArray("si_randomNumber",randomNumber);
	    savedInstanceState.putIntArray("si_btnVisible",btnVisible);
	    savedInstanceState.putIntArray("si_btnEnable",btnEnable);
	    savedInstanceState.putIntArray("si_imageArr",imageArr);
	    super.onSaveInstanceState(savedInstanceState);
  	}

  	@Override
  	public void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Android calls this before onResume, so the arrays and flags are already restored when
    	// onResume redraws the board.
    	super.onRestoreInstanceState(savedInstanceState);
    	start = savedInstanceState.getBoolean("si_start");
    	pause = savedInstanceState.getBoolean("si_pause");
    	nextLevelDialogBoolean =  savedInstanceState.getBoolean("si_nextLevelDialogBoolean");
    	showInputDialogUsernameBoolean = savedInstanceState.getBoolean("si_showInputDialogUsernameBoolean");
    	lastCard =  savedInstanceState.getBoolean("si_lastCard");
    	tower1 =  savedInstanceState.getBoolean("si_tower1");
    	tower2 =  savedInstanceState.getBoolean("si_tower2");
    	tower3 =  savedInstanceState.getBoolean("si_tower3");  
    	settingsBoolean = savedInstanceState.getBoolean("si_settingsBoolean");
    	tower = savedInstanceState.getInt("si_tower");
    	timer = savedInstanceState.getLong("si_timer");
    	cardsTurned = savedInstanceState.getInt("si_cardsTurned");
    	pointsCardsTurned = savedInstanceState.getInt("si_pointsCardsTurned");
    	score = savedInstanceState.getInt("si_score");
    	highscore = savedInstanceState.getInt("si_highscore");
    	level = savedInstanceState.getInt("si_level");
    	bonus = savedInstanceState.getInt("si_bonus");
    	invisibleCards = savedInstanceState.getInt("si_invisibleCards");
    	cardId = savedInstanceState.getInt("si_cardId");
    	selectId = savedInstanceState.getInt("si_selectId");
    	leftCards = savedInstanceState.getInt("si_leftCards");
    	cardNumber = savedInstanceState.getInt("si_cardNumber");
    	towerStar1 = savedInstanceState.getInt("si_towerStar1");
    	towerStar2 = savedInstanceState.getInt("si_towerStar2");
    	towerStar3 = savedInstanceState.getInt("si_towerStar3");
    	randomNumber = savedInstanceState.getIntArray("si_randomNumber");
    	btnVisible =  savedInstanceState.getIntArray("si_btnVisible");
    	btnEnable = savedInstanceState.getIntArray("si_btnEnable");
    	imageArr = savedInstanceState.getIntArray("si_imageArr");

    	refreshHUD();
  	}

  	/**
  	 * Only a started game has a counter to cancel; onResume rebuilds one from timer.
  	 */
  	@Override
  	public void onPause(){
    	super.onPause();
    	try{
      		if(start){
        		counter.cancel();         
     		}  
    	}
    	catch(Exception e){
    	}
  	}

  	@Override
  	public void onStop(){
    	super.onStop();
  	}

  	/**
  	 * For a started game, redraws HUD, stars, tableau, current card and pause state from the
  	 * fields, and restarts the counter unless paused. It then reopens any dialog whose flags show
  	 * it was open, or the start dialog when idle.
  	 */
  	@Override
  	public void onResume(){
    	super.onResume();
    	try{
      		if(start){          
        		txtScore.setText(""+score);
        		txtLevel.setText(""+level);
        		txtTimer.setText(""+timer);
        		txtLeftCards.setText(""+leftCards);
        		
        		// Restored times below 11 seconds are drawn in red, like the countdown's own
        		// switch at 10.
        		if(Integer.parseInt(txtTimer.getText().toString())<11){
                	txtTimer.setTextColor(0xFFBB0000);
                } else {
                	txtTimer.setTextColor(Color.WHITE);
                }
              
              	if(tower1){
              		ImgBtnTower1.setVisibility(View.VISIBLE);
              		if(towerStar1 == 1){
              			ImgBtnTower1.setBackgroundDrawable(star500.getCurrent());
              		} else if (towerStar1 == 2){
              			ImgBtnTower1.setBackgroundDrawable(star750.getCurrent());
              		} else if (towerStar1 == 3){
              			ImgBtnTower1.setBackgroundDrawable(star1000.getCurrent());
              		}
              	} else {
                	ImgBtnTower1.setVisibility(View.INVISIBLE);
              	}
                
              	if(tower2){
                	ImgBtnTower2.setVisibility(View.VISIBLE);
                	if(towerStar2 == 1){
                		ImgBtnTower2.setBackgroundDrawable(star500.getCurrent());
              		} else if(towerStar2 == 2){
              			ImgBtnTower2.setBackgroundDrawable(star750.getCurrent());
              		} else if(towerStar2 == 3){
              			ImgBtnTower2.setBackgroundDrawable(star1000.getCurrent());
              		}
              	} else {
                	ImgBtnTower2.setVisibility(View.INVISIBLE);
              	}
                
              	if(tower3){
                	ImgBtnTower3.setVisibility(View.VISIBLE);
                	if (towerStar3 == 1){
              			ImgBtnTower3.setBackgroundDrawable(star500.getCurrent());
              		} else if(towerStar3 == 2){
              			ImgBtnTower3.setBackgroundDrawable(star750.getCurrent());
              		} else if(towerStar3 == 3){
              			ImgBtnTower3.setBackgroundDrawable(star1000.getCurrent());
              		}
              	} else {
        			ImgBtnTower3.setVisibility(View.INVISIBLE);
        		}
              
              	// Face-up cards show their face and covered cards the back, and btnVisible hides
              	// played cards. The enabled state set here is overridden by the pause branch
              	// below, which sets all 30 cards at once.
              	for(int i=0;i<=27;i++){   
                	if(btnEnable[i]==1){              
                  		btn[i].setEnabled(true);                
                	} else {
                		btn[i].setEnabled(false);
                	}
                
                	if(btnEnable[i]==1){
                  		btn[i].setImageDrawable(imageArray[randomNumber[i]]);
                	} else {
                		btn[i].setImageDrawable(getCoverElement());
                	}
                  
                	btn[i].setEnabled(true);
                
                	if(btnVisible[i]==1){
                  		btn[i].setVisibility(View.VISIBLE);
                	} else {
                		btn[i].setVisibility(View.INVISIBLE);
                	}
              	}
              	
              	btn[28].setImageDrawable(imageArray[cardId]);
              	btn[28].setEnabled(true);
              	btn[29].setEnabled(true);
              	ImgBtnPause.setVisibility(View.VISIBLE);
              
              	if(!pause){
                	counter = new MyCount(timer*1000,1000);
                	counter.start();
                	for(int i=0;i<=29;i++){            	
                 		btn[i].setEnabled(true);           	 
                	}
              	} else {
                	ImgBtnPause.setBackgroundDrawable(continueButton.getCurrent());
                	for(int i=0; i<=29;i++){            	
                  		btn[i].setEnabled(false);           	 
                	}
              	}
              
              	// Only true after a recreation. The counter is rebuilt at the next level's length
              	// before the dialog is shown again, the same way checkSelect does when the board
              	// is cleared.
              	if(nextLevelDialogBoolean && !nextLevelDialogBooleanWithoutSave){
                	counter.cancel();
                   	counterLength = counterLengthStart-speedLevelTimeloss*level;
                   	counter = new MyCount(counterLength,1000);
                   	nextLevelDialog();
                }
            }

            // Reopens the name dialog after a recreation, using the same saved and unsaved flag
            // pair as the next-level dialog.
            if(showInputDialogUsernameBoolean && !showInputDialogUsernameInternBoolean){
            	showInputDialogUsername();
            }
                     		    
            // With no game running and no other dialog pending, the start dialog is shown.
            if(!start && !showInputDialogUsernameBoolean && !showStartDialogBoolean){
            	startDialog();
            }     
    	} catch(Exception e){
      		   	Log.e("onResume", "Error onResume", e);
    	}
	}

	/**
	 * Request code 1 comes from the settings screen and from the end-game OK button; both reload
	 * preferences, rebuild graphics and reset the board. Codes 0 (highscore) and 2 (help) need
	 * nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	switch(requestCode){
		    case 1:
		        GetPreferences();
		        setupGraphics();
		        changeCover();
		        break;
	  	}
	}
	
  	/**
  	 * Reads speed, vibration, username, background and card look from the default shared
  	 * preferences. It also keeps prefs for checkChangeLog and applies the background to mainlayout
  	 * right away.
  	 */
  	private void GetPreferences(){      
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	vibration = prefs.getBoolean("vibration_on_off", true);
    	username = prefs.getString("username", "Triple Stack");  
    	speedLevel = Integer.valueOf(prefs.getString("speed_level", "200"));
    	
    	// Speed "200" gives 200 seconds, 5 bonus points per second left and 10 seconds less per
    	// level. Any other value gives 100 seconds, 10 points per second and 5 seconds less per
    	// level.
    	if(speedLevel == 200) {
      		counterLengthStart = 202000; 
      		timerStart = 200;
      		bonusScoreSeconds = 5;
      		speedLevelTimeloss = 10000;
    	}
    	else{
      		counterLengthStart = 102000;  
      		timerStart = 100;  
      		bonusScoreSeconds=10;  
      		speedLevelTimeloss = 5000;
    	}
    	 
	    // Values 1–13 pick a background image and 14–17 a solid color. Any other number leaves the
	    // current background unchanged.
	    background = Integer.valueOf(prefs.getString("background", "7"));
	    
	    log("background: " + background);
	    
	    if(background==1){
	    	mainlayout.setBackgroundResource(R.drawable.background1);
	    }
	    else if(background==2){
	    	mainlayout.setBackgroundResource(R.drawable.background2);
	    }
	    else if(background==3){
	    	mainlayout.setBackgroundResource(R.drawable.background3);
	    }
	    else if(background==4){
	    	mainlayout.setBackgroundResource(R.drawable.background4);
	    }
	    else if(background==5){
	    	mainlayout.setBackgroundResource(R.drawable.background5);
	    }
	    else if(background==6){
	    	mainlayout.setBackgroundResource(R.drawable.background6);
	    }
	    else if(background==7){
	    	mainlayout.setBackgroundResource(R.drawable.background7);
	    }
	    else if(background==8){
	    	mainlayout.setBackgroundResource(R.drawable.background8);
	    }
	    else if(background==9){
	    	mainlayout.setBackgroundResource(R.drawable.background9);
	    }
	    else if(background==10){
	    	mainlayout.setBackgroundResource(R.drawable.background10);
	    }
	    else if(background==11){
	    	mainlayout.setBackgroundResource(R.drawable.background11);
	    }
	    else if(background==12){
	    	mainlayout.setBackgroundResource(R.drawable.background12);
	    }
	    else if(background==13){
	    	mainlayout.setBackgroundResource(R.drawable.background13);
	    }
	    else if(background==14){    
	    	mainlayout.setBackgroundColor(Color.BLACK);
	    }
	    else if(background==15){    
	    	mainlayout.setBackgroundColor(Color.rgb(62, 93, 147));
	    }
	    else if(background==16){    
	    	mainlayout.setBackgroundColor(Color.rgb(188, 20, 46));
	    }
	    else if(background==17){     
	    	mainlayout.setBackgroundColor(Color.rgb(30, 180, 25));
	    }
  
	    //Getting Cover Preferences
	    cardType = Integer.valueOf(prefs.getString("card_type", "1"));
	    // All these values, like speed_level and background, are parsed with Integer.valueOf,
	    // which throws NumberFormatException on a stored string that is not a number.
	    cardCover = Integer.valueOf(prefs.getString("card_cover", "5"));
	    cardBorder = Integer.valueOf(prefs.getString("card_border", "0"));
	    cardFont = Integer.valueOf(prefs.getString("card_font", "1"));
	}
  
	/**
	 * On displays wider than 480 pixels, left padding shifts the content by half the extra width,
	 * e.g. (800−480)/2 = 160.
	 */
	public void paddingDisplay(){
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		int newPadding = (width-480)/2;
		if (width>480) {
			mainlayout.setPadding(newPadding, 0, 0, 0);
		}
	}
  
  	/**
  	 * Resets the board to its idle state: it stops a running game, shows backs on all 30 cards,
  	 * disables the draw buttons, and restores the timer, level, score and cards-left text.
  	 * Exceptions are swallowed.
  	 */
  	public void changeCover(){
      	try{
          	//Buttons items
          	if(start){
           		ImgBtnPause.setVisibility(View.INVISIBLE); 
        		start = false;
    	      	counter.cancel();
	      	}
    
		    for(int i=0;i<=29;i++){
		     	btn[i].setImageDrawable(getCoverElement()); 
		       	btn[i].setVisibility(View.VISIBLE);       
		    }
    
		    // Only the draw buttons are disabled here; tableau cards keep whatever enabled state
		    // they had.
		    btn[28].setEnabled(false);
		    btn[29].setEnabled(false);
	        timer = timerStart;      	
	        txtTimer.setText(""+timer);     
	        leftCards = 23;
	        txtLeftCards.setText(""+leftCards);
	        level = 1;  
	        score = 0;
	        txtLevel.setText(""+level);
	        txtScore.setText(""+score);
	        txtTimer.setTextColor(Color.WHITE);  
	        refreshHUD();   
	      
	        ImgBtnTower1.setVisibility(View.INVISIBLE);
	        ImgBtnTower2.setVisibility(View.INVISIBLE);
	        ImgBtnTower3.setVisibility(View.INVISIBLE);   
      	}
      	catch(Exception e){
      	}
    }
  
  	/**
  	 * Places the level number so one- and two-digit levels end near the right edge; the two
  	 * offsets differ by 11 scaled pixels. It also shows the pause icon on the pause button.
  	 */
  	private void refreshHUD() {
  		log("lv"+level);
  		
	  	if (level<10){
  			txtLevel = setTextViewPosition(-2,-2,(int)(screenWidth-txtLevel.getPaint().measureText("10")+6*scalingFactor), (int)(cardHeight-28*scalingFactor*2), txtLevel);
  		} else {
  			txtLevel = setTextViewPosition(-2,-2,(int)(screenWidth-txtLevel.getPaint().measureText("10")-5*scalingFactor), (int)(cardHeight-28*scalingFactor*2), txtLevel);
  		}
  		
  		ImgBtnPause.setBackgroundDrawable(pauseButton.getCurrent());
  	}
  	
  	/**
  	 * Deals a new level: it shuffles the deck, turns the bottom row face up, shows the first
  	 * current card, and resets streak, tower and pile counters. It does not reset score or level,
  	 * so callers that start over clear those first.
  	 */
  	public void newGame(){
	    try{
			refreshHUD();
      		ArrayList<Integer> al = new ArrayList<Integer>();
	      	Random ran = new Random();
	      
			for(int i = 0; i <= 51; i++){
				al.add(i);
	      	}
        
	        // Each pass removes a random remaining index from the list, so every card 0–51 appears
	        // exactly once in randomNumber.
	        for(int i = 0; i <= 51; i++){
	        	int num = al.remove(ran.nextInt(al.size()));
	          	randomNumber[i] = num;
	       	}
        
	        for(int i = 0; i<=29; i++){   
	          	btn[i].setEnabled(true);           	 
	        }
	        
	        // Only the bottom row starts face up; the 18 stack cards stay covered until
	        // checkVisible turns them.
	        for(int i = 0; i <= 9; i++){
	        	btn[i].setImageDrawable(imageArray[randomNumber[i]]);  
	          	btnEnable[i]=1;        
	        }	      
	        
	        for(int i = 10; i <= 27; i++){
	        	btn[i].setImageDrawable(getCoverElement());   
	            btnEnable[i]=0;         
	        } 
	      
	        cardId=randomNumber[28];
	        selectId=cardId;
	        invisibleCards=0;
	      	towerStar1 = 0;
	      	towerStar2 = 0;
	      	towerStar3 = 0;
	      	
	        btn[28].setImageDrawable(imageArray[randomNumber[28]]);        
	        btn[29].setImageDrawable(getCoverElement());     
        
	        pointsCardsTurned = 25;
	      	cardsTurned = 1;
	      
	        // The current card takes deck position 28, so the 23 positions 29–51 remain in the
	        // pile.
	        cardNumber=28;
	        leftCards = 23;
	        tower = 0;
	      	tower1 = false;
	      	tower2 = false;
	      	tower3 = false;
	      
	        start = true;
	        
	       	ImgBtnTower1.setVisibility(View.INVISIBLE);
	       	ImgBtnTower2.setVisibility(View.INVISIBLE);
	       	ImgBtnTower3.setVisibility(View.INVISIBLE);
	      
	        txtLeftCards.setText(""+leftCards);
	        ImgBtnPause.setVisibility(View.VISIBLE); 
	        pause = false;        
	        txtTimer.setTextColor(Color.WHITE);        
	        showStartDialogBoolean = false;
	        
	        for(int i=0;i<28;i++){
	        	btn[i].setVisibility(View.VISIBLE);
	        	btnVisible[i]=1; 
	        }
        
	    } catch(Exception e){
    	}
  	}

  	/**
  	 * Plays a tapped tableau card if it is face up, a game is running, and its rank is next to the
  	 * current card's rank. On a match it removes the card, makes it the current card, uncovers
  	 * what it freed, scores the move and checks for a cleared board or game over. A wrong tap
  	 * vibrates when vibration is on.
  	 */
  	public void checkSelect(int id,int posId){
    	try{
      		if(btnEnable[posId]==1 && start ){       
        		selectId=id; 

		        // The suit blocks are checked in order, and after one subtraction the value is
		        // already 0–12, so the later checks never fire. For example, 43 becomes 43−39 = 4,
		        // the rank of a 5.
		        if(id>12 && id<26){
		          id=id-13; 
		        }          
		        if(id>25 && id<39){
		          id=id-26; 
		        }          
		        if(id>38 && id<52){
		          id=id-39; 
		        }      
		
		        // cardId is reduced to its rank in place; a match stores randomNumber[posId] below
		        // and a wrong card puts the full card index back.
		        int currentCard = cardId;
		        if(cardId>12 && cardId<26){
		          cardId=cardId-13; 
		        }            
		        if(cardId>25 && cardId<39){
		          cardId=cardId-26; 
		        }           
		        if(cardId>38 && cardId<52){
		          cardId=cardId-39; 
		        }

		        boolean correct = false;
		
		        // Ranks 1–11 accept a neighbor on either side. For example, a current card of 15
		        // (rank 2) accepts a tapped card of rank 1 or 3, such as 27.
		        if(cardId>0 && cardId<12){
		        	if(cardId == id+1 || cardId ==id-1){
		            	correct = true;
		          	}
		            else{
		              	if(vibration){vibrator.vibrate(100);}
		          	}       
		        }
		        else{
		        	// An ace accepts a 2 (id 1) or, wrapping around, a king (id 12); a king below
		        	// accepts a queen (id 11) or an ace (id 0).
		        	if(cardId == 0){
			            if(cardId ==id-1 || cardId ==id-12){        
			              correct = true;
			            }
			            else{
			              	if(vibration){vibrator.vibrate(100);}  
			            }
			        }else{
			          	if(cardId == 12){
			            	if(cardId == id+1 || cardId ==id+12){        
			              		correct = true;
			            	}
			            	else{
			              		if(vibration){vibrator.vibrate(100);}
			            	}
			          	}
			        }   
				}
        
		        // The played card is hidden, becomes the current card with its full deck index,
		        // and is marked gone before checkVisible runs, because checkVisible reads
		        // btnVisible.
		        if(correct){
		      		btn[posId].setVisibility(View.INVISIBLE);
		        	btn[28].setImageDrawable(imageArray[randomNumber[posId]]); 
		        	cardId = randomNumber[posId];
		        	btnVisible[posId]=0;  
        		
		        	checkVisible();
        
			        invisibleCards=invisibleCards+1;
				        
		    		// Peak cards score by how many peaks have been taken this level, not by stack,
		    		// and do not touch the streak.
		    		if(posId==25){
				    	tower++;
				    	tower1 = true;
				    	btn[25].setVisibility(View.INVISIBLE);
				    	ImgBtnTower1.setVisibility(View.VISIBLE);
				    	
				    	if(tower==1){
					    	ImgBtnTower1.setBackgroundDrawable(star500.getCurrent());
					    	towerStar1 = 1;
					        score = score+500;        
				      	}
				      	else if(tower==2){
				        	ImgBtnTower1.setBackgroundDrawable(star750.getCurrent());
				        	towerStar1 = 2;
				        	score = score+750;
				      	}
				      	else if(tower==3){
				        	ImgBtnTower1.setBackgroundDrawable(star1000.getCurrent());
				        	towerStar1 = 3;
				        	score = score+1000; 
				      	}
					}
			        else if(posId==26){
					  	tower++;
					  	tower2 = true;
					  	btn[26].setVisibility(View.INVISIBLE);
					  	ImgBtnTower2.setVisibility(View.VISIBLE);
					  
					  	if(tower==1){
					    	ImgBtnTower2.setBackgroundDrawable(star500.getCurrent());     
					    	towerStar2 = 1;
					    	score = score+500;        
					  	}
					  	else if(tower==2){
					    	ImgBtnTower2.setBackgroundDrawable(star750.getCurrent());
					    	towerStar2 = 2;
					        score = score+750;
					  	}
					  	else if(tower==3){
					    	ImgBtnTower2.setBackgroundDrawable(star1000.getCurrent());
					    	towerStar2 = 3;
					        score = score+1000; 
					  	}      
				  	}
				  	else if(posId==27){
				  		tower++;
				  		tower3 = true;
				  		btn[27].setVisibility(View.INVISIBLE);
				  		ImgBtnTower3.setVisibility(View.VISIBLE);
		            
		            	if(tower==1){
		            		ImgBtnTower3.setBackgroundDrawable(star500.getCurrent());
		            		towerStar3 = 1;
		              		score = score+500;        
		            	}
		            	else if(tower==2){
		              		ImgBtnTower3.setBackgroundDrawable(star750.getCurrent());
		              		towerStar3 = 2;
		              		score = score+750;
		            	}
		            	else if(tower==3){
		              		ImgBtnTower3.setBackgroundDrawable(star1000.getCurrent());
		              		towerStar3 = 3;
		              		score = score+1000; 
		            	}
		      		}
		            else{
		            	// Ordinary cards add the streak value, which grows by 25 for the first
		            	// nine plays after a draw and then stays at 250.
		            	if(cardsTurned<10){
			            	score=score+pointsCardsTurned;
	            			pointsCardsTurned = pointsCardsTurned + 25;
	          			}
						else{
					  		score=score+pointsCardsTurned;
						}
	        			
					  	cardsTurned=cardsTurned+1;
					}
				        
					txtScore.setText(""+score);
				        
		      		// 28 played cards clear the board. The counter is rebuilt at the next level's
		      		// length but only started from the dialog's button, and the dialog opens one
		      		// second later.
		      		if(invisibleCards==28){
		      			counter.cancel();
				        counterLength = counterLengthStart-speedLevelTimeloss*level;
				        counter = new MyCount(counterLength,1000);        
					  	Handler handler = new Handler();
					  	handler.postDelayed(new Runnable() {
					    public void run() {                 	
					        nextLevelDialog();
				          	}
					  	},1000); 
					}
				}
		        else{
		        	cardId = currentCard;
		        }
		  
		      	// All three peaks can only be taken once every card under them is gone, so tower <
		      	// 3 with an empty pile skips the game-over check exactly when the board is already
		      	// clear.
		      	if(leftCards==0 && tower<3){
		        	checkLastCard();
		      	}
		    }      
    	} catch(Exception e){
    	}
  	}

  	/**
  	 * Turns up each stack card once both cards overlapping it are played: 10–18 each depend on a
  	 * neighboring pair of 0–9, 19–24 on pairs in 10–18, and 25–27 on pairs in 19–24. It re-checks
  	 * every pair on each call, so turning an already face-up card again only repeats the same
  	 * image.
  	 */
  	public void checkVisible(){
    	try{
	      	if(btnVisible[0]==0 &&  btnVisible[1]==0 ){
	        	btn[10].setImageDrawable(imageArray[randomNumber[10]]);
	        	btnEnable[10]=1;  
	      	}
	      	if(btnVisible[1]==0 &&  btnVisible[2]==0 ){
	        	btn[11].setImageDrawable(imageArray[randomNumber[11]]);
	        	btnEnable[11]=1;  
	      	}
	    	if(btnVisible[2]==0 &&  btnVisible[3]==0 ){
	        	btn[12].setImageDrawable(imageArray[randomNumber[12]]);
	        	btnEnable[12]=1;  
	      	}
	      
	      	if(btnVisible[3]==0 && btnVisible[4]==0 ){
	        	btn[13].setImageDrawable(imageArray[randomNumber[13]]);
	        	btnEnable[13]=1;  
	      	}
	      	if(btnVisible[4]==0 &&  btnVisible[5]==0 ){
	        	btn[14].setImageDrawable(imageArray[randomNumber[14]]);
	        	btnEnable[14]=1;  
	      	}
	      	if(btnVisible[5]==0 &&  btnVisible[6]==0 ){
	        	btn[15].setImageDrawable(imageArray[randomNumber[15]]);
	        	btnEnable[15]=1; 
	      	}
	      
	      	if(btnVisible[6]==0 && btnVisible[7]==0 ){
	        	btn[16].setImageDrawable(imageArray[randomNumber[16]]);
	        	btnEnable[16]=1;  
	      	}
	      	if(btnVisible[7]==0 &&  btnVisible[8]==0 ){
	        	btn[17].setImageDrawable(imageArray[randomNumber[17]]);
	        	btnEnable[17]=1;  
	      	}
	      	if(btnVisible[8]==0 &&  btnVisible[9]==0 ){
	        	btn[18].setImageDrawable(imageArray[randomNumber[18]]);
	        	btnEnable[18]=1;  
	      	}
	      
	      	// Pairs are taken within one stack only: 12 and 13 sit in different stacks, so no card
	      	// depends on them together.
	      	if(btnVisible[10]==0 && btnVisible[11]==0 ){
	        	btn[19].setImageDrawable(imageArray[randomNumber[19]]);
	        	btnEnable[19]=1;  
	      	}
	      	if(btnVisible[11]==0 &&  btnVisible[12]==0 ){
	        	btn[20].setImageDrawable(imageArray[randomNumber[20]]);
	        	btnEnable[20]=1;  
	      	}

	      	if(btnVisible[13]==0 &&  btnVisible[14]==0 ){
	        	btn[21].setImageDrawable(imageArray[randomNumber[21]]);
	        	btnEnable[21]=1;  
	      	}
	      	if(btnVisible[14]==0 &&  btnVisible[15]==0 ){
	        	btn[22].setImageDrawable(imageArray[randomNumber[22]]);
	        	btnEnable[22]=1;  
	      	}

		    if(btnVisible[16]==0 &&  btnVisible[17]==0 ){
		        btn[23].setImageDrawable(imageArray[randomNumber[23]]);
		        btnEnable[23]=1;  
		    }
		    
		    if(btnVisible[17]==0 &&  btnVisible[18]==0 ){
		        btn[24].setImageDrawable(imageArray[randomNumber[24]]);
		        btnEnable[24]=1;  
		    }
		    
		    if(btnVisible[19]==0 &&  btnVisible[20]==0 ){
		        btn[25].setImageDrawable(imageArray[randomNumber[25]]);
		        btnEnable[25]=1;  
		    }
		    
		    if(btnVisible[21]==0 &&  btnVisible[22]==0 ){
		        btn[26].setImageDrawable(imageArray[randomNumber[26]]);
		        btnEnable[26]=1;  
		    }
		    
		    if(btnVisible[23]==0 &&  btnVisible[24]==0 ){
		    	btn[27].setImageDrawable(imageArray[randomNumber[27]]);
		        btnEnable[27]=1;  
      		}
    	}
    
    	catch(Exception e){
    	}
  	}

  	/**
  	 * Ends the game when no visible, face-up tableau card is a legal move onto the current card.
  	 * It uses the same rank and wrap rules as checkSelect and reduces cardId to its rank while it
  	 * compares, then puts the full card index back. On game over all cards are locked. One second
  	 * later a player with a positive score is asked for a name; otherwise the plain end dialog
  	 * appears.
  	 */
  	public void checkLastCard(){
    	try{
    		lastCard = true;
    		int id;
    		int currentCard = cardId;
    	    for(int i=0; i<28;i++){
    	    	// Cards already played are invisible and skipped.
    	    	if(btn[i].getVisibility()==View.VISIBLE && btnEnable[i]==1){
    	    		id = randomNumber[i];
    	    		if(id>12 && id<26){
    	    			id=id-13; 
    	    		}          
    	    		if(id>25 && id<39){
         				id=id-26;   
    	    		}          
    	    		if(id>38 && id<52){
    	    			id=id-39;   
    	    		}      
    	    		
    	    		// Reducing cardId again on later passes does nothing, since after the first
    	    		// reduction it is already 0–12.
    	    		if(cardId>12 && cardId<26){
    	    			cardId=cardId-13;   
    	    		}            
    	    		if(cardId>25 && cardId<39){
    	    			cardId=cardId-26;    
    	    		}           
    	    		if(cardId>38 && cardId<52){
    	    			cardId=cardId-39;    
    	    		}      
    	    		
    	    		if(cardId>0 && cardId<12){
        				if(cardId == id+1 || cardId ==id-1){
        					lastCard = false;
        				}
        			}
        			else{
        				if(cardId==0){
        					if(cardId ==id-1 || cardId ==id-12){        
        						lastCard = false;
        					}
        				} else if(cardId==12){
    						if(cardId == id+1 || cardId ==id+12){        
    							lastCard = false;
            				}
    					}
    				}  
        		}
        	}
    	    // Restores the full deck index so a game that continues still shows and compares the
    	    // right card.
    	    cardId = currentCard;
    	    
        	if(lastCard){
        		for(int i=0; i<28;i++){ 
        			btnEnable[i] = 0;       			
        		}
        		
        		// Game over: the clock stops, start goes false so checkSelect ignores taps, and
        		// the pause button is hidden.
        		counter.cancel();
        		start = false;
        		ImgBtnPause.setVisibility(View.INVISIBLE);
        		GetPreferences();
        		
        		Handler handler = new Handler();
        		handler.postDelayed(new Runnable() {
        			public void run() {                   
			            if(score>0){
			            	showInputDialogUsername();
			            }
			            else{
			            	endGameDialog();
			            }
			          }
        		},1000); 
        	}
   		}
    	catch(Exception e){
   		}
  	}
  	
  	/**
  	 * Shows the final level and score in a dialog that cannot be cancelled. Its OK button opens
  	 * the highscore screen with request code 1, so returning from it resets the board through
  	 * onActivityResult.
  	 */
  	public void endGameDialog(){
  		try{
  			ImgBtnPause.setVisibility(View.INVISIBLE);
  			start = false;

  			LayoutInflater factory = LayoutInflater.from(this);
  			final View endGameDialogView = factory.inflate(R.layout.customdialog,null);
  			final View endGameDialogTitleView = factory.inflate(R.layout.customdialogtitle,null);
  			String title = ""+getText(R.string.gameOver)+" "+getText(R.string.level)+" "+level; 
        	String note = ""+getText(R.string.yourScore)+" "+score;

  			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
  			alertbox.setCancelable(false);  
  			alertbox.setView(endGameDialogView);

  			alertbox.setCustomTitle(endGameDialogTitleView); 
  			TextView txtEndGameDialogTitle = (TextView) endGameDialogTitleView.findViewById(R.id.txtCustomDialogTitle); 
  			TextView txtEndGameDialogInfo = (TextView) endGameDialogView.findViewById(R.id.txtCustomDialogInfo);        

  			txtEndGameDialogTitle.setText(title);
  			txtEndGameDialogInfo.setText(note);

  			alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
        		public void onClick(DialogInterface dialog, int whichButton) {                    	              
        			Intent highscoreIntent = new Intent(getApplicationContext(),tritowerhighscore.class);     	              
          			startActivityForResult(highscoreIntent,1);
        		}
        	});
  			alertbox.show();    

  		}
    	catch(Exception e){
    	}
  	}

  	/**
  	 * Shows the level summary with card and time bonuses, which are only added to score when the
  	 * player continues. For example, 120 stored seconds become 119, giving 595 at 5 points a
  	 * second, and 10 cards left give 500.
  	 */
  	public void nextLevelDialog(){
  		try{
  			nextLevelDialogBoolean=true;
  			nextLevelDialogBooleanWithoutSave=true; 
        	// onTick stores one more second than it shows, so taking one off makes the bonus match
        	// the displayed time.
        	timer = timer-1;
        	timebonus = (int)(timer*bonusScoreSeconds);        
        	txtTimer.setText(""+timer); 
        	cardbonus = (leftCards*50);
        	int viewTempScore = score+cardbonus+timebonus;
        
        	LayoutInflater factory = LayoutInflater.from(this);
        	final View nextLevelDialogView = factory.inflate(R.layout.customdialog,null);
        	final View nextLevelDialogTitleView = factory.inflate(R.layout.customdialogtitle,null);

        	String title = getText(R.string.youHaveCompleted)+" "+level+" "+getText(R.string.completed_de);
        	String note = getText(R.string.cardBonus)+" ("+leftCards+" x 50): "+cardbonus+"\n"+getText(R.string.timeBonus)+" ("+timer+" x "+bonusScoreSeconds+"): "+timebonus+"\n"+getText(R.string.yourScore)+" "+viewTempScore+"\n\n"+getText(R.string.gotothenextLevel);

        	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        	alertbox.setCancelable(false);  
        	alertbox.setView(nextLevelDialogView);

        	alertbox.setCustomTitle(nextLevelDialogTitleView); 
        	TextView txtnextLevelDialogTitle = (TextView) nextLevelDialogTitleView.findViewById(R.id.txtCustomDialogTitle); 
          	TextView txtnextLevelDialogInfo = (TextView) nextLevelDialogView.findViewById(R.id.txtCustomDialogInfo);

          	txtnextLevelDialogTitle.setText(title);
          	txtnextLevelDialogInfo.setText(note);

          	String nextLevel = (getText(R.string.level)+" "+(level+1));  
          	refreshHUD(); 

          	// Continuing adds the bonuses, raises the level and starts the counter that was built
          	// at the shorter length before this dialog; newGame then deals a fresh board.
          	alertbox.setPositiveButton(nextLevel, new DialogInterface.OnClickListener() {		
            	public void onClick(DialogInterface dialog, int whichButton) {
                	score = score+cardbonus+timebonus;
                	level = level+1;
                	txtLevel.setText(""+level);
                	txtScore.setText(""+score);
                	nextLevelDialogBoolean=false;
                	nextLevelDialogBooleanWithoutSave=false;
                	counter.start();
                	newGame(); 
            	}
          	});      

          	alertbox.show();

  		} 
    	catch(Exception e){
    	}
  	}

  	/**
  	 * Plain message box with an OK button that only closes it.
  	 */
  	public void AlertDialog(String note){
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);        
    	ad.setIcon(R.drawable.icon40x32); 
    	ad.setMessage(note);
    	ad.setPositiveButton("OK", null);
    	ad.show();
  	}
	public void toast(String note){
		Toast.makeText(this, note, Toast.LENGTH_SHORT).show();
	}
  	
	/**
	 * Creates the score table if it is missing: an autoincrement id, timestamp, username, level
	 * and score. The database is closed even when execSQL fails, and the failure still propagates.
	 */
	public void createDBAndDBTable(){
		SQLiteDatabase myDB = null;	
		
		try {
			myDB = openOrCreateDatabase(MY_DB_NAME,MODE_PRIVATE, null); 
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " + MY_DB_TABLE + " ("
					+ " _id"       + " integer primary key autoincrement, " 
					+ " timestamp" + " varchar(20), " 
					+ " username"  + " varchar(20), " 
					+ " level"     + " int(10), "
					+ " score"     + " int(10)" + ");" );
		} finally {
			if (myDB!=null) {
				myDB.close();
			}
		}
	}
	/**
	 * Inserts one score row with bound parameters and swallows any failure. It also stores the
	 * time in currentTimestamp, which the name dialog then passes to the highscore screen.
	 */
	public void addItemDB(String addUsername, int addLevel,int addScore){
	    SQLiteDatabase myDB = null;	    
	    currentTimestamp = timestamp();
	    
		try {
			myDB = openOrCreateDatabase(MY_DB_NAME,MODE_PRIVATE, null); 
			myDB.execSQL("INSERT INTO " + MY_DB_TABLE 
					+ " (timestamp, username, level, score)"
					+ " VALUES (?,?,?,?);",
					new Object[] { timestamp(), addUsername, addLevel, addScore }); 
		} catch (Exception e) {
		} finally {
			if (myDB!=null) {
				myDB.close();
			}
		}
	}
	/**
	 * Formats the current time as year-month-day, a spaced dash, then a 24-hour time.
	 */
	public static String timestamp()
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd - HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

  	/**
  	 * Shows the start menu with the best stored score, help and exit buttons in its title, and
  	 * buttons for highscores, settings and a new game. Exceptions are logged.
  	 */
  	public void startDialog(){  
      	try{	    
            showStartDialogBoolean=true;
            // Loads the top score into the highscore fields; a score of 0 there means the table is
            // empty and the "no highscore" text is shown instead.
            openDB();
            
 			LayoutInflater factory = LayoutInflater.from(this);       	

 			final View startdialogView = factory.inflate(R.layout.startdialog,null);
 			final View startdialogtitleView = factory.inflate(R.layout.startdialogtitle,null);
 			String txtStartDialogHighscoreString = ""+getText(R.string.highscore);
 			String txtStartDialogInfoString;
 			
 			if(highscoreScore>0){
 				txtStartDialogInfoString = "1. "+highscoreUsername+" - "+highscoreScore+" "+getText(R.string.score)+" - "+getText(R.string.level)+" "+highscoreLevel;
 			}
 			else{
 				txtStartDialogInfoString = ""+getText(R.string.noHighscore);
 			}      

  			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
  			alertbox.setView(startdialogView); 
  			alertbox.setCustomTitle(startdialogtitleView);
          	ImageButton btnHelp = (ImageButton) startdialogtitleView.findViewById(R.id.imgBtnHelp); 

		    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int)(50*dpiScalingFactor), (int)(50*dpiScalingFactor));
		    lparams.setMargins(0, (int)(3*dpiScalingFactor), (int)(dialogMarginXAxis*dpiScalingFactor), 0);

		    // The button bitmaps are sized by the screen density rather than scalingFactor, e.g.
		    // 50 × 1.5 = 75 pixels before decodeBitmap's 95% scaling.
		    Bitmap helpButton = decodeBitmap(R.drawable.help,false, (int)(50*dpiScalingFactor),(int) (50*dpiScalingFactor));			    		
			Canvas canvasHelpButton = new Canvas(helpButton);
			Paint helpButtonPaint = new Paint();
			 
			helpButtonPaint.setAntiAlias(true);
			helpButtonPaint.setDither(false);
			helpButtonPaint.setFilterBitmap(true);

			canvasHelpButton.drawBitmap(helpButton, 0, 0, helpButtonPaint);
			btnHelp.setBackgroundDrawable(new BitmapDrawable(helpButton));
			btnHelp.setLayoutParams(lparams);

          	ImageButton btnExit = (ImageButton) startdialogtitleView.findViewById(R.id.imgBtnExit); 

		    LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams((int)(50*dpiScalingFactor), (int)(50*dpiScalingFactor));
		    lparams1.setMargins((int)(dialogMarginXAxis*dpiScalingFactor), (int)(3*dpiScalingFactor), 0, 0);

		    Bitmap exitButton = decodeBitmap(R.drawable.exit,false, (int)(50*dpiScalingFactor),(int) (50*dpiScalingFactor));			    		
			Canvas canvasButton = new Canvas(exitButton);
			Paint exitButtonPaint = new Paint();
			
			exitButtonPaint.setAntiAlias(true);
			exitButtonPaint.setDither(false);
			exitButtonPaint.setFilterBitmap(true);

			canvasButton.drawBitmap(exitButton, 0, 0, exitButtonPaint);
			btnExit.setBackgroundDrawable(new BitmapDrawable(exitButton));
			btnExit.setLayoutParams(lparams1);
			
 			TextView txtStartDialogHighscore = (TextView) startdialogView.findViewById(R.id.txtStartDialogHighscore);        
 			TextView txtStartDialogInfo = (TextView) startdialogView.findViewById(R.id.txtStartDialogInfo);  
 			
 			txtStartDialogHighscore.setText(txtStartDialogHighscoreString);
 			txtStartDialogInfo.setText(txtStartDialogInfoString);
 			
 			String buttonNewGame = ""+getText(R.string.newgame);
 			String buttonSettings = ""+getText(R.string.settings);
 			String buttonHighscore = ""+getText(R.string.highscore);
 			
          	btnHelp.setOnClickListener(new View.OnClickListener(){
          		
          		@Override    
          		public void onClick(View v) {	        			  
		 			Intent infoIntent = new Intent(getApplicationContext(),tritowerinfo.class);
		             startActivityForResult(infoIntent,2);		                
          		}
            });
          	
          	btnExit.setOnClickListener(new View.OnClickListener(){
          		
          		@Override    
          		public void onClick(View v) {	        			  
		 			exitGameDialog();
          		}
            });
			
 			alertbox.setPositiveButton(buttonHighscore, new DialogInterface.OnClickListener() {		
  				public void onClick(DialogInterface dialog, int whichButton) {		
  					showStartDialogBoolean = false;     	              
  					Intent highscoreIntent = new Intent(getApplicationContext(),tritowerhighscore.class);     	              
  					startActivityForResult(highscoreIntent,0);
  				}
  			});

  			// Settings use request code 1, so returning from them reloads preferences and resets
  			// the board.
  			alertbox.setNeutralButton(buttonSettings, new DialogInterface.OnClickListener() {		
      			public void onClick(DialogInterface dialog, int which)
      			{  
      				showStartDialogBoolean = false;
      				Intent settingsIntent = new Intent(getApplicationContext(),tritowersettings.class); 
               		startActivityForResult(settingsIntent,1);
      			}
  			});
			
  			// Starting from the menu resets score and level, uses the full level-1 length, and
  			// starts the counter before dealing.
  			alertbox.setNegativeButton(buttonNewGame, new DialogInterface.OnClickListener() {		
      			public void onClick(DialogInterface dialog, int which) {          
      				showStartDialogBoolean = false;    		              
              		if(start){                  
                		counter.cancel();             
              		}
              
              		score = 0;
              		level = 1;
              		txtLevel.setText(""+level);
              		txtScore.setText(""+score);
              
              		counterLength = counterLengthStart;
              		txtTimer.setText(""+timerStart);
              		counter = new MyCount(counterLength,1000);
              		counter.start();        
              		newGame();  
      			}
  			});

  			AlertDialog startDialog = alertbox.create(); 
  			startDialog.show();
      	} catch(Exception e){
    	  	Log.e("startDialog", "Error startDialog", e);
    	}
  	}

  	/**
  	 * Ends the game, then asks for a name to store with the score. The stored username is filled
  	 * in, and the note mentions that no moves were left when lastCard is set.
  	 */
  	public void showInputDialogUsername(){
  		try{
			start = false;
			showInputDialogUsernameBoolean=true; 
			showInputDialogUsernameInternBoolean=true;  
			ImgBtnPause.setVisibility(View.INVISIBLE);
			int position = highscorePosition(score)+1;
			
        	LayoutInflater factory = LayoutInflater.from(this);
        	final View inputDialogView = factory.inflate(R.layout.inputdialog,null);
        	final View inputDialogtitleView = factory.inflate(R.layout.customdialogtitle,null);

        	String title = ""+getText(R.string.gameOver)+" "+getText(R.string.level)+" "+level;
        	String note;

	        if(lastCard){
	        	note = ""+getText(R.string.noMoreMoves)+"\n"+getText(R.string.yourScore)+" "+score;
	        }
		    else{
		    	note = ""+getText(R.string.yourScore)+" "+score;
		    }

	        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	        alertbox.setCustomTitle(inputDialogtitleView);        
	        alertbox.setView(inputDialogView);
	        alertbox.setCancelable(false);
	        
	        txtInputDialogTitle = (TextView) inputDialogtitleView.findViewById(R.id.txtCustomDialogTitle); 
	        txtInputDialogTitle.setText(title);
	        
	        TextView txtInputDialogInfo = (TextView) inputDialogView.findViewById(R.id.txtInputDialogInfo);        
	        EditText usernameText = (EditText) inputDialogView.findViewById(R.id.txtUsername);
	                
	        usernameText.setText(username);
	        txtInputDialogInfo.setText(note);

	        // Saves the name as the new default, inserts the score row, and opens the highscore
	        // screen with the entry's details; request code 0 means returning does not reset the
	        // board.
	        alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
  				public void onClick(DialogInterface dialog, int whichButton) {
  					EditText usernameText = (EditText) inputDialogView.findViewById(R.id.txtUsername);
  					username=usernameText.getText().toString();
  					
	              	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("username", username);
	        		editor.commit();          
          		
	              	addItemDB(username,level,score);
              		showInputDialogUsernameBoolean=false; 
              	
              		Intent highscoreIntent = new Intent(getApplicationContext(),tritowerhighscore.class);  
              		highscoreIntent.putExtra("submitUsername",username);
              		// currentTimestamp was set by addItemDB on the line above, so this order must
              		// stay.
              		highscoreIntent.putExtra("submitDateTime",currentTimestamp);
              		highscoreIntent.putExtra("submitScore",score);
              		highscoreIntent.putExtra("submitLevel",level);
              		highscoreIntent.putExtra("submitSpeedLevel",speedLevel);              
              		startActivityForResult(highscoreIntent,0);
          		}
  			});	        
	        // Cancelling skips saving and goes back to the start menu.
	        alertbox.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
	      		public void onClick(DialogInterface dialog, int whichButton) {
	      			dialog.cancel();
	      			showInputDialogUsernameBoolean=false;          
	      			startDialog();    				                  
	      		}
    		});    
	        alertbox.show();	        
    	} catch(Exception e){
    	}
  	}

  	/**
  	 * Asks for confirmation before leaving a running game and stops the clock while asking. On
  	 * Yes, an activity value of 0 opens settings and 1 starts a fresh game; No restarts the clock
  	 * from the stored seconds unless paused.
  	 */
  	public void stopGameDialog(final int activity){
  		try{
        	if(start){ 
          		if(!pause){              
            		counter.cancel();
          		}            
        	}
  			LayoutInflater factory = LayoutInflater.from(this);
  			final View stopGameDialogView = factory.inflate(R.layout.customdialog,null);
  			final View stopGameDialogTitleView = factory.inflate(R.layout.customdialogtitle,null);
  			String title = ""+getText(R.string.stoptheGame); 
        	String note = ""+getText(R.string.areyousure);

  			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
  			alertbox.setCancelable(false); 
  			alertbox.setView(stopGameDialogView);
  			alertbox.setCustomTitle(stopGameDialogTitleView);
 
  			TextView txtStopGameDialogTitle = (TextView) stopGameDialogTitleView.findViewById(R.id.txtCustomDialogTitle); 
  			TextView txtStopGameDialogInfo = (TextView) stopGameDialogView.findViewById(R.id.txtCustomDialogInfo); 

  			txtStopGameDialogTitle.setText(title);
  			txtStopGameDialogInfo.setText(note);
  		
            //adding buttons to alertbox
  			alertbox.setPositiveButton(getText(R.string.Yes), new DialogInterface.OnClickListener() {		
        		public void onClick(DialogInterface dialog, int whichButton) {
        			if(activity == 0){
        				showStartDialogBoolean = false;
        				Intent settingsIntent = new Intent(getApplicationContext(),tritowersettings.class); 
	               		startActivityForResult(settingsIntent,1);
        			}
        			else if(activity == 1){
        				// The counter was already cancelled when the dialog opened if the game was
        				// unpaused, so this second cancel has no further effect.
        				if(!pause){                 
                  			counter.cancel();
                		}
                
                		score = 0;
                		level = 1;
                		txtLevel.setText(""+level);
                		txtScore.setText(""+score);

                		counterLength = counterLengthStart;
                		txtTimer.setText(""+timerStart);
                		counter = new MyCount(counterLength,1000);
                		counter.start();
                
                		newGame();        
              		}
        		}
        	});

    		alertbox.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {		
          		public void onClick(DialogInterface dialog, int which) { 
          			if(!pause){                               
            			counter = new MyCount(timer*1000,1000);
            			counter.start();
          			}       		    		    		    
          		}
    		});

  			AlertDialog alert = alertbox.create();
  			alert.show();
    	} 
    	catch(Exception e){
    	}
  	}
    
  	/**
  	 * Confirms and then finishes the activity; No just closes the dialog.
  	 */
  	public void exitGameDialog(){
    	try{
  			LayoutInflater factory = LayoutInflater.from(this);
  			final View exitGameDialogView = factory.inflate(R.layout.customdialog,null);
  			final View exitGameDialogTitleView = factory.inflate(R.layout.customdialogtitle,null);
  			String title = ""+getText(R.string.exittheGame); 
        	String note = ""+getText(R.string.areyousure);

  			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
  			alertbox.setCancelable(false);  
  			alertbox.setView(exitGameDialogView);
  			alertbox.setCustomTitle(exitGameDialogTitleView);
 
  			TextView txtExitGameDialogTitle = (TextView) exitGameDialogTitleView.findViewById(R.id.txtCustomDialogTitle); 
  			TextView txtExitGameDialogInfo = (TextView) exitGameDialogView.findViewById(R.id.txtCustomDialogInfo); 

  			txtExitGameDialogTitle.setText(title);
  			txtExitGameDialogInfo.setText(note);
  			
  			//adding buttons to alertbox
  			alertbox.setPositiveButton(getText(R.string.Yes), new DialogInterface.OnClickListener() {		
        		public void onClick(DialogInterface dialog, int whichButton) {
        			finish();
        		}
        	});

    		alertbox.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {		
          		public void onClick(DialogInterface dialog, int which) { 
        			dialog.cancel();
          		}
    		});
  			alertbox.show();
    	} 
    	catch(Exception e){
    	}
  	}
  	/**
  	 * Passes the cursor to the platform's managed-cursor support only below Honeycomb. On later
  	 * versions it does nothing, and the callers close their cursors themselves.
  	 */
  	@SuppressWarnings("deprecation")
	@Override
	public void startManagingCursor(Cursor c){
  	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
  	      	super.startManagingCursor(c);
  	    }
  	}
  	
  	/**
  	 * Counts stored scores at or above checkScore, so the result is how many entries would rank at
  	 * least as high. Stored scores 900, 500 and 300 with a check of 400 give 2.
  	 */
  	public int highscorePosition(int checkScore){       
  		SQLiteDatabase myDB = null;
  		int count = 0;
  		
		try {
			myDB = openOrCreateDatabase(MY_DB_NAME,MODE_PRIVATE, null);  
	        Cursor c = myDB.rawQuery("SELECT _id FROM " + MY_DB_TABLE+ " WHERE score >= "+checkScore+" ORDER BY score ASC, _id ASC",null);
	        startManagingCursor(c);
	        
			while (c.moveToNext()) {
				count++;
			}			
			c.close(); 
		} finally {
			if (myDB!=null) {
				myDB.close();
			}
		}	
		return count;
	}
  	  	
  	/**
  	 * Reads the single best row, highest score first with the older id on ties, into the highscore
  	 * fields. An empty table sets blanks and zeros so startDialog shows its no-highscore text.
  	 */
  	public void openDB(){
  		
        SQLiteDatabase myDB = null;
       
        try {
        	myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null); 
  			Cursor c = myDB.rawQuery("SELECT _id, timestamp, username, level, score FROM " + MY_DB_TABLE +" ORDER BY score DESC, _id ASC LIMIT 1",null);
  			startManagingCursor(c);
            
        	while (c.moveToNext()) {
        		highscoreTimestamp = c.getString(c.getColumnIndex("timestamp"));
                highscoreUsername = c.getString(c.getColumnIndex("username"));
                highscoreLevel = c.getInt(c.getColumnIndex("level"));
                highscoreScore = c.getInt(c.getColumnIndex("score"));
        	}
        
        	if(c.getCount()==0) {
        		highscoreTimestamp = "";
        		highscoreUsername = "";
        		highscoreLevel = 0;
        		highscoreScore = 0;
        	}

        	c.close();    	            
        } finally {
        	if (myDB!=null) {
        		myDB.close();
        	}
        }
	}
  	
  	/**
  	 * Waits one second, then shows the changelog once for each new version code read from
  	 * resources and stores that code. prefs must already be loaded, which onCreate does before
  	 * calling this.
  	 */
  	public void checkChangeLog(){
  		try{
  			Handler handler = new Handler();
  			
      		handler.postDelayed(new Runnable(){
      		public void run(){
          		int storedVersionCode = prefs.getInt("version_code", 0);
          		int versionCode = Integer.parseInt(getText(R.string.version_code).toString());
          		
          		if(storedVersionCode!=versionCode){         
          			SharedPreferences.Editor editor = prefs.edit();
          			editor.putInt("version_code",versionCode);
          			editor.commit();
          			displayChangeLog();
          		}
      		}
    		}, 1000);
    	}
  		catch(Exception e){
    		Log.e("delay", "Error delay", e);
    	} 
  	}
  	
  	/**
  	 * The rating button opens the app's market listing, and if no activity can handle that URI a
  	 * message says so.
  	 */
  	public void displayChangeLog(){
        LayoutInflater li = LayoutInflater.from(this);
        View changelogView = li.inflate(R.layout.changelog, null);

        new AlertDialog.Builder(this)
            .setTitle(getText(R.string.changelogTitle))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(changelogView)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.close),  new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int whichButton) {        		
        		}
        	})
        	.setNegativeButton(getString(R.string.rating), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
		         
        			try {
        				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.be.android.tritower"));
        				startActivity(goToMarket);
        			} catch (Exception e) {        	            
        				AlertDialog(""+getText(R.string.noMarketConnection));
        			}
        		}
        	})
        	.show();    
  	}
  	
	/**
	 * Back opens the exit confirmation. Returning false leaves the key unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{ 
			exitGameDialog();			 
		}
    
		return false;
	}

  	/**
  	 * Item ids 0–4 match the cases in onOptionsItemSelected.
  	 */
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, 0, 0, getText(R.string.newgame)).setIcon(R.drawable.ic_menu_reload);
    	menu.add(0, 1, 1, getText(R.string.highscore)).setIcon(R.drawable.ic_menu_highscore);
    	menu.add(0, 2, 2, getText(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
    	menu.add(0, 3, 3, getText(R.string.instruction)).setIcon(R.drawable.ic_menu_help);
    	menu.add(0, 4, 4, getText(R.string.exit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
    	return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
      
    	// During a game a new start goes through the confirmation dialog; otherwise it resets
    	// score, level and timer and deals right away.
    	case 0: 
    		if(start){
              	stopGameDialog(1);
            } else {                     
              	score = 0;
              	level = 1;
              	txtLevel.setText(""+level);
              	txtScore.setText(""+score);
              
              	counterLength = counterLengthStart; 
              	txtTimer.setText(""+timerStart);
              	counter = new MyCount(counterLength,1000);
              	counter.start();
             
              	newGame();           
            }
        
        	break; 
        
        case 1:         	
        	if(start && !pause){          
               counter.cancel();           
        	}
                
            showStartDialogBoolean=false;
            Intent highscoreIntent = new Intent(getApplicationContext(),tritowerhighscore.class);
            startActivityForResult(highscoreIntent,0);
                
            break;  
        
        // Settings during a game also go through the confirmation dialog, and only the idle path
        // sets settingsBoolean.
        case 2:
        	if(start){
            	stopGameDialog(0);        
            } else {  
            	showStartDialogBoolean=false;
            	
            	//Start Settings Activity     
            	settingsBoolean = true;
            	Intent settingsIntent = new Intent(getApplicationContext(),tritowersettings.class);
                startActivityForResult(settingsIntent,1);                
            }
        	break;  

        case 3:         
      		showStartDialogBoolean=false;  
      		Intent infoIntent = new Intent(getApplicationContext(),tritowerinfo.class);
            startActivityForResult(infoIntent,2);
        	break;
        
        case 4:         
      		exitGameDialog();
       		break;
    	}
    
    	return false;
  	}
	
  	//counter for game
  	public class MyCount extends CountDownTimer{
    	/**
    	 * Countdown that ticks once a second. All game-over handling lives in onTick, and onFinish
    	 * does nothing.
    	 */
    	public MyCount(long millisInFuture, long countDownInterval) {
      		super(millisInFuture, countDownInterval);
    	}
    	
    	@Override
    	public void onFinish() {
    	}
    
    	@Override
    	public void onTick(long millisUntilFinished){
      		try{
        		// The text shows one second less than the stored value. A tick at 201500 ms left
        		// shows 200 and stores 201, which fits the 202000 ms and 200 seconds set for speed
        		// 200.
        		txtTimer.setText(""+(millisUntilFinished / 1000-1));
        		timer = millisUntilFinished / 1000;
        
        		// The text turns red when it reads 10, except with background 4.
        		if(Integer.parseInt(txtTimer.getText().toString())==10 && background!=4){
          			txtTimer.setTextColor(0xFFBB0000);
        		}
        
        		// Stops the counter at 0 and locks all cards, then after one second shows either
        		// the name dialog or the end dialog.
        		if(timer == 1){               
        			cancel();
        			for(int i = 0; i<=29; i++){   
                		btn[i].setEnabled(false);                
              		}
        			
        			ImgBtnPause.setVisibility(View.INVISIBLE);
              
        			Handler handler = new Handler();
        			handler.postDelayed(new Runnable() {
              		public void run() {                   
                		// The name dialog appears only for a positive score that fewer than 100
                		// stored scores match or beat; otherwise the plain end dialog is shown.
                		if(score>0 && highscorePosition(score)<100){
                			lastCard = false;
                			showInputDialogUsername();
               			}
                		else {
               			    endGameDialog();
                		}
              		}
        			},1000);  
        		} 
      		}
      		catch(Exception e){
      		}
    	}
  	}
}
