/*
 * Renders a diagram of four city loop lines and their station markers onto a caller-supplied
 * bitmap for one point in time. The constructor resolves each line's LoopResult once and caches
 * them in loopResults. draw then paints each line's path with drawPath and its arrows with
 * drawArrowsImpl, and adds the station markers last. Colours, dimming and arrow headings all come
 * from those cached directions. One Paint is shared and changed by the path and arrow steps, so
 * each step sets the colour and stroke width it needs. Sizes are written in dp and turned into
 * pixels by scale and scaleInt, which read a static density that the constructor sets.
 */
package com.zaltaza.cityloop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.LoopLine;
import com.zaltaza.cityloop.dal.LoopLine.LoopResult;

import java.util.Calendar;
import java.util.Iterator;

public class LoopPainter {

	/**
	 * Pixels per dp, shared by all instances. The most recent constructor call sets it, and scale
	 * and scaleInt return 0 before any instance has been built.
	 */
	static float density = 0.0f;

	static final int ARC_RADIUS = 20;
	/**
	 * Loop line stroke width in dp. drawLoopLine sets it again before each line because
	 * drawArrowsImpl leaves the shared paint at ARROW_WIDTH.
	 */
	static final int LINE_WIDTH = 12;
	/**
	 * Station marker bounds reach this many dp past the SP_LEFT and SP_RIGHT margins, so the side
	 * markers start 2 dp outside them.
	 */
	static final int MARKER_OVERDRAW = 2;
	static final int ARROW_SIZE = 15;
	static final float ARROW_WIDTH = 2.5f;
	static final int ARROW_COLOUR = 0xFF000000;

	/**
	 * Margins in dp between the canvas edges and the outer paths. drawPath adds per-line offsets
	 * to them, and drawArrowsImpl hard-codes the same sums (for example SP_LEFT + 42 = 57 for the
	 * left Clifton Hill arrow), so changing one needs the other changed too.
	 */
	static final int SP_TOP = 5;
	static final int SP_BOTTOM = 5;
	static final int SP_LEFT = 15;
	static final int SP_RIGHT = 25;

	/**
	 * Time for which both the loop line set and each line's direction are resolved. It is fixed
	 * for the life of the painter.
	 */
	private final long mTime;

	static final boolean FLAGSTAFF_WEEKENDS = true; 

	/**
	 * Stroke paint shared by paths and arrows. drawPath sets its colour, drawArrowsImpl makes it
	 * black and thin, and drawLoopLine restores the width.
	 */
	private Paint paint;
	private CityLoopJson loopLinesJson;

	private Context context;

	private LoopResult[] loopResults;

	//Show station labels
	private boolean mStationLabels = false;
	
	//Alpha masks used to dim the colours when there is no service
	static int TRANSPARENCY = 0x44ffffff;
	/**
	 * These masks are applied with bitwise AND, so the resulting alpha is the AND of both alphas,
	 * not a product. An opaque colour 0xFFrrggbb ANDed with TRANSPARENCY becomes 0x44rrggbb and
	 * keeps its RGB bits.
	 */
	static int TRANSPARENCY_MORE = 0x77ffffff;


	//Test mode disables much of the un-ncessary items to make look more like 'diagram'
	private boolean mTestMode = false;

	public LoopPainter(Context context, CityLoopJson loopLinesJson, long time) {
		super();

		this.context = context;
		// Must run before the scale call below, which would otherwise multiply by a stale or zero
		// density.
		density = this.context.getResources().getDisplayMetrics().density;
		mTime = time;

		paint = new Paint();
		paint.setStrokeWidth(scale(LINE_WIDTH));
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setAntiAlias(true);

		this.loopLinesJson = loopLinesJson;

		// Keep this order: drawLoopLine reads loopResults[lineId - 1] and drawStations reads index
		// 2 as the Northern line, so each line's id minus one must equal its index here. Each
		// lookup has to find its line, because the result is used at once.
		loopResults = new LoopResult[4];
		loopResults[0] = loopLineById(CityLoopJson.CLIFTON_HILL).getDirection(loopLinesJson, mTime);
		loopResults[1] = loopLineById(CityLoopJson.CAUFIELD).getDirection(loopLinesJson, mTime);
		loopResults[2] = loopLineById(CityLoopJson.NORTHERN).getDirection(loopLinesJson, mTime);
		loopResults[3] = loopLineById(CityLoopJson.BURNLEY).getDirection(loopLinesJson, mTime);
	}
	
	/**
	 * Show station labels if 'true'
	 */
	public void setStationLabels(boolean show){
		// Read by drawStations, which doubles the marker height to 20 dp and adds the station
		// codes while this is set.
		mStationLabels = show;
	}

	
	/**
	 * In test-mode we don't show stations or arrows
	 */
	public void setTestMode(boolean testMode){
		// Read by draw and drawLoopLine, so a change takes effect from the next draw call.
		mTestMode = testMode;
	}
	
	/**
	 * Main draw entry-point of call in loop painter
	 */
	public Bitmap draw(Bitmap in) {
		// The canvas writes straight into the caller's bitmap, which therefore has to be mutable,
		// and that same bitmap is returned.
		Canvas canvas = new Canvas(in);

		//Background gradient; prepared but not drawn
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF00ffff,TRANSPARENCY_MORE & 0xFF0000FF});
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gd.setGradientRadius(scale(in.getWidth()/3f));

		gd.setBounds(scaleInt(SP_LEFT + 12f), scaleInt(SP_TOP + 12f),in.getWidth()-scaleInt(26.2f),in.getHeight()-scaleInt(SP_BOTTOM + 12f));

		gd.setBounds(0, 0, in.getWidth(), in.getHeight());


		//Now we draw the loop-lines and arrows

		int chDir = loopResults[0].getDirection();

		if(chDir != LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN){ // on the direct night train, the CH is drawn last instead
			drawLoopLine(canvas, loopLineById(CityLoopJson.CLIFTON_HILL), paint);
		}


		// Later lines paint over earlier ones where they overlap, so this order decides the
		// stacking: Burnley ends up on top unless the night-train case moves Clifton Hill to last.
		drawLoopLine(canvas, loopLineById(CityLoopJson.CAUFIELD), paint);
		drawLoopLine(canvas, loopLineById(CityLoopJson.NORTHERN), paint);
		drawLoopLine(canvas, loopLineById(CityLoopJson.BURNLEY), paint);

		if(chDir == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN){
			//Redraw the CH so that it is on top
			drawLoopLine(canvas, loopLineById(CityLoopJson.CLIFTON_HILL), paint);
		}

		//Now add markers for the stations!
		if(!mTestMode){
			// Markers are drawn after every line, so they sit above all paths and arrows.
			drawStations(canvas, paint);
		}
		return in;
	}



	/**
	 * Linear search of the set returned for mTime. It returns the first line with a matching id,
	 * or null when none matches.
	 */
	private LoopLine loopLineById(int id) {
		for (Iterator<LoopLine> iterator = loopLinesJson.getLoopLines(mTime).iterator(); iterator.hasNext();) {
			LoopLine loopLine = iterator.next();
			if(loopLine.getLineId() == id){
				return loopLine;
			}
		}
		return null;
	}


	/**
	 * Draw markers for stations
	 */
	private void drawStations(Canvas canvas, Paint paint) {

		boolean undergroundOpen = false;
		boolean anyAboveGround = false;

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Marker height in dp before scaling. It is 20 with labels, which leaves room for a code
		// under the platform numbers, and 10 without.
		int markerHeight;
		if(mStationLabels){
			markerHeight = 20;
		} else {
			markerHeight = 10;
		}
		
		//Clockwise, anticlockwise and changeover run through the underground; all but closed run
		for (LoopResult loopResult : loopResults) {
			// Both flags stay false only when every line reports closed. In that case every marker
			// is drawn with the off drawable.
			if(loopResult.getDirection() == LoopLine.LOOP_DIRECTION_CLOCKWISE || loopResult.getDirection() == LoopLine.LOOP_DIRECTION_ANTICLOCKWISE || loopResult.getDirection() == LoopLine.LOOP_DIRECTION_CHANGEOVER){
				undergroundOpen = true;
			}

			if(loopResult.getDirection() != LoopLine.LOOP_DIRECTION_CLOSED){
				anyAboveGround = true;
			}
		}

		Paint pt = new Paint();
		pt.setTypeface(Typeface.DEFAULT_BOLD);
		pt.setAntiAlias(true);
		pt.setTextSize(scale(11f));
		pt.setTextAlign(Align.CENTER);

		Drawable stationOn = context.getResources().getDrawable(R.drawable.station_marker);
		Drawable stationOff = context.getResources().getDrawable(R.drawable.station_marker_off);

		//Southern Cross also counts as open when the Northern line runs direct
		boolean sxsOpen = undergroundOpen || loopResults[2].getDirection() == LoopLine.LOOP_DIRECTION_DIRECT;

		// Reassigned for each marker below. The flagstaff block relies on the value the top marker
		// leaves here.
		Drawable station;
		if(sxsOpen){
			station = stationOn;
		} else {
			station = stationOff;
		}

		//Left
		station.setBounds(scaleInt(SP_LEFT - MARKER_OVERDRAW), (int)(height/2f - scale(markerHeight/2f)), scaleInt(SP_LEFT + 52 - MARKER_OVERDRAW), (int)(height/2f + scale(markerHeight/2f)));
		// The left marker spans SP_LEFT - 2 = 13 dp to SP_LEFT + 50 = 65 dp and is markerHeight dp
		// tall, centred vertically. With density 2 and labels off that is x 26 to 130 px.
		station.draw(canvas);

		// With labels, the platform numbers sit just above the vertical centre and the code uses
		// the marker's bottom edge as its baseline. Without labels, the numbers drop to that
		// bottom baseline. The numbers are 12 dp apart, starting 6 dp inside the margin.
		if(sxsOpen && mStationLabels){
			canvas.drawText("12", scale(SP_LEFT + 6), height/2f - 1, pt);
			canvas.drawText("11", scale(SP_LEFT + 18), height/2f - 1, pt);
			canvas.drawText("10", scale(SP_LEFT + 30), height/2f - 1, pt);
			canvas.drawText("9", scale(SP_LEFT + 42), height/2f - 1, pt);
			canvas.drawText("SXS", scale(SP_LEFT + 24), height/2f + scale(markerHeight/2f) - 1, pt);
		} else if(sxsOpen){
			canvas.drawText("12", scale(SP_LEFT + 6), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("11", scale(SP_LEFT + 18), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("10", scale(SP_LEFT + 30), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("9", scale(SP_LEFT + 42), height/2f + scale(markerHeight/2f) - 1, pt);
		}

		//Right
		if(undergroundOpen){
			station = stationOn;
		} else {
			station = stationOff;
		}
		// Mirror of the left marker, measured from the right edge: it runs from width - 75 dp to
		// width - 23 dp.
		station.setBounds(width - scaleInt(SP_RIGHT + 52 - MARKER_OVERDRAW), (int)(height/2f - scale(markerHeight/2f)), width - scaleInt(SP_RIGHT - MARKER_OVERDRAW), (int)(height/2f + scale(markerHeight/2f)));
		station.draw(canvas);

		if(undergroundOpen && mStationLabels){
			canvas.drawText("1", width - scale(SP_RIGHT + 42), height/2f - 1, pt);
			canvas.drawText("2", width - scale(SP_RIGHT + 30), height/2f - 1, pt);
			canvas.drawText("3", width - scale(SP_RIGHT + 18), height/2f - 1, pt);
			canvas.drawText("4", width - scale(SP_RIGHT + 6), height/2f - 1, pt);
			canvas.drawText("PAR", width - scale(SP_RIGHT + 24), height/2f + scale(markerHeight/2f) - 1, pt);
		} else if(undergroundOpen){
			canvas.drawText("1", width - scale(SP_RIGHT + 42), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("2", width - scale(SP_RIGHT + 30), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("3", width - scale(SP_RIGHT + 18), height/2f + scale(markerHeight/2f) - 1, pt);
			canvas.drawText("4", width - scale(SP_RIGHT + 6), height/2f + scale(markerHeight/2f) - 1, pt);
		}

		// Horizontal centre, 60% across, shared by the bottom and top markers. It equals the fssX
		// that drawPath uses to start its lit sections.
		float fssX = width*.6f;

		//Bottom -- (Flinders/Spencer)
		if(anyAboveGround){
			station = stationOn;
		} else {
			station = stationOff;
		}


		// With labels the bottom marker is 2/3 × 20 ≈ 13.3 dp either side of fssX, about 26.7 dp
		// wide, which leaves room for a second column. Without labels it is ±10 dp, so 20 dp wide.
		// Both run from 55 dp to 3 dp above the bottom.
		if(mStationLabels){
			station.setBounds((int)(fssX - scale(markerHeight*(2f/3f))), height - scaleInt(55), (int)(scale(markerHeight*(2f/3f)) + fssX), height - scaleInt(3));
		} else {
			station.setBounds((int)(fssX - scale(markerHeight)), height - scaleInt(55), (int)(scale(markerHeight) + fssX), height - scaleInt(3));
		}
		station.draw(canvas);
		// Rows are 12 dp apart, with baselines raised by the font descent so descenders stay
		// inside the marker. With labels the numbers move 5 dp left (markerHeight / 4) and the
		// letters sit 10 dp right of centre.
		if(anyAboveGround && mStationLabels){
			canvas.drawText("1", fssX - scale(markerHeight/4f), height - scale(41) - pt.descent(), pt);
			canvas.drawText("2/3", fssX - scale(markerHeight/4f), height - scale(29) - pt.descent(), pt);
			canvas.drawText("4/5", fssX - scale(markerHeight/4f), height - scale(17) - pt.descent(), pt);
			canvas.drawText("6/7", fssX - scale(markerHeight/4f), height - scale(5) - pt.descent(), pt);

			canvas.drawText("F", scale(markerHeight/2f) + fssX, height - scale(35) - pt.descent(), pt);
			canvas.drawText("S", scale(markerHeight/2f) + fssX, height - scale(23) - pt.descent(), pt);
			canvas.drawText("S", scale(markerHeight/2f) + fssX, height - scale(11) - pt.descent(), pt);
		} else if(anyAboveGround){
			canvas.drawText("1", fssX, height - scale(41) - pt.descent(), pt);
			canvas.drawText("2/3", fssX, height - scale(29) - pt.descent(), pt);
			canvas.drawText("4/5", fssX, height - scale(17) - pt.descent(), pt);
			canvas.drawText("6/7", fssX, height - scale(5) - pt.descent(), pt);
		}

		//Top -- (Melb Central)
		if(undergroundOpen){
			station = stationOn;
		} else {
			station = stationOff;
		}
		// The top marker runs from SP_TOP - 2 = 3 dp down to 55 dp, ±markerHeight/2 around fssX.
		// Its numbers go from 4 down to 1 at the same 12 dp pitch as the bottom marker.
		station.setBounds((int)(fssX - scale(markerHeight/2f)), scaleInt(SP_TOP - 2f), (int)(scale(markerHeight/2f) + fssX), scaleInt(55));
		station.draw(canvas);
		if(undergroundOpen && mStationLabels){
			final float mcX = fssX - scale(markerHeight/4f);
			canvas.drawText("4", mcX, scale(17) - pt.descent(), pt);
			canvas.drawText("3", mcX, scale(29) - pt.descent(), pt);
			canvas.drawText("2", mcX, scale(41) - pt.descent(), pt);
			canvas.drawText("1", mcX, scale(53) - pt.descent(), pt);

			final float mcLblX = fssX + scale(markerHeight/4f);
			canvas.drawText("M", mcLblX, scale(23) - pt.descent(), pt);
			canvas.drawText("C", mcLblX, scale(35) - pt.descent(), pt);
			canvas.drawText("E", mcLblX, scale(47) - pt.descent(), pt);
		} else if(undergroundOpen){
			canvas.drawText("4", fssX, scale(17) - pt.descent(), pt);
			canvas.drawText("3", fssX, scale(29) - pt.descent(), pt);
			canvas.drawText("2", fssX, scale(41) - pt.descent(), pt);
			canvas.drawText("1", fssX, scale(53) - pt.descent(), pt);
		}


		//And now lastly the flagstaff station. It is only shown open when the underground is running
		Calendar cal = DateUtil.getCalendarInstance(mTime);
		DateUtil.setDayToUse(cal);

		int holiday = loopLinesJson.isPublicHoliday(cal.getTimeInMillis());
		if(holiday <= 0){
			cal.get(Calendar.DAY_OF_WEEK);
		}

		// When open, station still holds stationOn from the top marker, because that was chosen by
		// the same undergroundOpen test. Moving or changing that block would change this marker
		// too.
		boolean flagstaffClosed = !undergroundOpen;

		if(flagstaffClosed){
			station = stationOff;
		}

		// Flagstaff sits at 40% of the width and reuses the top marker's vertical span and label
		// rows.
		float flagX = width*.4f;
		station.setBounds((int)(flagX - scale(markerHeight/2f)), scaleInt(SP_TOP -2f), (int)(scale(markerHeight/2f) + flagX), scaleInt(55));
		station.draw(canvas);

		if(!flagstaffClosed && mStationLabels){
			float flagLblX = flagX - scale(markerHeight/4f);
			canvas.drawText("4", flagLblX, scale(17) - pt.descent(), pt);
			canvas.drawText("3", flagLblX, scale(29) - pt.descent(), pt);
			canvas.drawText("2", flagLblX, scale(41) - pt.descent(), pt);
			canvas.drawText("1", flagLblX, scale(53) - pt.descent(), pt);

			flagLblX = flagX + scale(markerHeight/4f);
			canvas.drawText("F", flagLblX, scale(23) - pt.descent(), pt);
			canvas.drawText("L", flagLblX, scale(35) - pt.descent(), pt);
			canvas.drawText("G", flagLblX, scale(47) - pt.descent(), pt);
		} else if(!flagstaffClosed){
			canvas.drawText("4", flagX, scale(17) - pt.descent(), pt);
			canvas.drawText("3", flagX, scale(29) - pt.descent(), pt);
			canvas.drawText("2", flagX, scale(41) - pt.descent(), pt);
			canvas.drawText("1", flagX, scale(53) - pt.descent(), pt);
		} 
	}



	/**
	 * Resets the stroke width first because the previous line's arrows left the shared paint at
	 * ARROW_WIDTH. The path is drawn before the arrows so the arrows lie on top of their own line.
	 */
	private void drawLoopLine(Canvas canvas, LoopLine loopLine, Paint paint) {
		paint.setStrokeWidth(scale(LINE_WIDTH));
		int loopDirection = loopResults[loopLine.getLineId() - 1].getDirection();

		drawPath(canvas, paint, loopLine.getLineId(), loopDirection);

		if(!mTestMode){
			// arrows...
			drawArrows(canvas, paint, loopLine.getLineId(), loopDirection);
		}
	}


	private void drawArrows(Canvas canvas, Paint paint, int loopLineId, int direction) {
		// The two rotations give opposite arrow headings: anticlockwise uses -90 and clockwise
		// uses 90. Changeover, direct and night train draw both sets, which shows two-way running.
		// Closed draws no arrows.
		if(direction == LoopLine.LOOP_DIRECTION_ANTICLOCKWISE){
			drawArrowsImpl(canvas, paint, loopLineId, direction, -90);
		} else if(direction == LoopLine.LOOP_DIRECTION_CLOCKWISE){
			drawArrowsImpl(canvas, paint, loopLineId, direction, 90);
		} else if(direction == LoopLine.LOOP_DIRECTION_CHANGEOVER || direction == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN || direction == LoopLine.LOOP_DIRECTION_DIRECT){
			drawArrowsImpl(canvas, paint, loopLineId, direction, -90);
			drawArrowsImpl(canvas, paint, loopLineId, direction, 90);
		}
	}


	/**
	 * Draws arrows on the line's four edges in the order right, bottom, left, top, adding 90
	 * degrees at each. The base arrow points up, and Matrix rotation on the y-down canvas turns it
	 * clockwise on screen. With currentRotation 90 the headings are 180 (down), 270 (left), 360
	 * (up) and 450 (right), which traces the loop clockwise. With -90 they are up, right, down and
	 * left, which is anticlockwise.
	 */
	private void drawArrowsImpl(Canvas canvas, Paint paint, int loopLineId, int direction, int currentRotation) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int rotate = currentRotation;

		//Arrow positions relative to the canvas size
		final float arrow1Y = 0.3f*height + scale(5);
		// Side arrows sit at 30% of the height plus 5 dp, bottom arrows at 25% of the width plus
		// 15 dp, and top arrows are centred. Each line's edge offsets below match its path in
		// drawPath, e.g. Caulfield's left edge at SP_LEFT + 6 = 21 dp.
		float arrow2X = 0.25f*width + scale(15);
		final float arrow3Y = 0.3f*height + scale(5);
		final float arrow4X = 0.5f*width;

		boolean direct = (direction == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN || direction == LoopLine.LOOP_DIRECTION_DIRECT);
		// Direct running is drawn as one arrow on the bottom edge, moved to 49 dp from the right.
		// The Northern line keeps the default position and draws bottom and left arrows instead.
		if(direct && loopLineId != CityLoopJson.NORTHERN){
			//Shift the bottom arrow towards the right
			arrow2X = width - scale(49);
		} 

		// Leaves the shared paint black and thin. drawLoopLine restores the width and drawPath the
		// colour for the next line.
		paint.setColor(ARROW_COLOUR);
		paint.setStrokeWidth(scale(ARROW_WIDTH));

		float dimension = scale(ARROW_SIZE);
		// The arrow is built centred on the origin, so setRotate spins it about its own midpoint
		// and postTranslate then puts that midpoint on the track.
		Path pyramid = getAxialSymbol(dimension);
		Path rotated = new Path();

		// One matrix and one output path are reused for every arrow. setRotate replaces the whole
		// matrix each time and transform overwrites rotated, so nothing carries over between
		// arrows.
		Matrix matrix = new Matrix();

		switch (loopLineId) {
		case CityLoopJson.CLIFTON_HILL:
			// Direct uses currentRotation + 180, so with -90 the arrow points right and with 90 it
			// points left. drawArrows makes both calls, so the two heads share the bottom point at
			// arrow2X.
			if(direct){
				//Only draw a single arrow
				matrix.setRotate(currentRotation + 180);
				matrix.postTranslate(arrow2X, height-scale(47));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			} else {
				rotate = currentRotation + 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(width-scale(67), arrow1Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow2X, height-scale(47));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(scale(57), arrow3Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow4X, scale(47));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			}
			break;
		case CityLoopJson.CAUFIELD:
			if(direct){
				//Only draw a single arrow
				matrix.setRotate(currentRotation + 180);
				matrix.postTranslate(arrow2X, height-scale(11));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			} else {
				rotate = currentRotation + 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(width-scale(55), arrow1Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow2X, height-scale(11));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(scale(21), arrow3Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow4X, scale(35));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			}
			break;
		case CityLoopJson.NORTHERN:
			rotate = currentRotation + 90;
			matrix.setRotate(rotate);
			// setRotate above still runs when direct and only the drawing is skipped. rotate
			// therefore keeps stepping by 90, and the bottom and left arrows get the same headings
			// as in loop running.
			if(!direct){
				matrix.postTranslate(width-scale(43), arrow1Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			}

			rotate += 90;
			matrix.setRotate(rotate);
			matrix.postTranslate(arrow2X, height-scale(23));
			pyramid.transform(matrix, rotated);
			canvas.drawPath(rotated, paint);

			rotate += 90;
			matrix.setRotate(rotate);
			matrix.postTranslate(scale(33), arrow3Y);
			pyramid.transform(matrix, rotated);
			canvas.drawPath(rotated, paint);

			rotate += 90;
			matrix.setRotate(rotate);
			if(!direct){
				matrix.postTranslate(arrow4X, scale(23));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			}

			break;
		case CityLoopJson.BURNLEY:
			if(direct){
				//Only draw a single arrow
				matrix.setRotate(currentRotation + 180);
				matrix.postTranslate(arrow2X, height-scale(35));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			} else {
				rotate = currentRotation + 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(width-scale(31), arrow1Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow2X, height-scale(35));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(scale(45), arrow3Y);
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);

				rotate += 90;
				matrix.setRotate(rotate);
				matrix.postTranslate(arrow4X, scale(11));
				pyramid.transform(matrix, rotated);
				canvas.drawPath(rotated, paint);
			}
			break;
		}
	}


	/**
	 * Each case paints the line's full outline once in the colour chosen here. In the direct cases
	 * it handles, it then repaints only the running stretch at full colour over the dimmed
	 * outline.
	 */
	private void drawPath(Canvas canvas, Paint paint, int loopLineId, int loopDirection) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Closed, direct and night train all draw the full outline dimmed. For the last two, the
		// running section is then redrawn at full colour for some lines.
		if(loopDirection == LoopLine.LOOP_DIRECTION_CLOSED || loopDirection == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN || loopDirection == LoopLine.LOOP_DIRECTION_DIRECT){
			//Dim the line colours a bit while they are not operating (want it to be obvious but NOT attractive..)
			paint.setColor(TRANSPARENCY & getLineColour(context, loopLineId));
		} else {
			paint.setColor(getLineColour(context, loopLineId));
		}

		float fssX = width*.6f;

		Path path = new Path();

		switch (loopLineId) {
		case CityLoopJson.CLIFTON_HILL:
			// The outline starts at the top-left corner (57, 47) dp. The right side stops 24 dp
			// below the middle, a diagonal carries the line out to 6 dp from the right edge at the
			// bottom track's height, and from there the bottom edge returns left.
			path.moveTo(scale(SP_LEFT+42), scale(SP_TOP+42));
			path.lineTo(width-scale(SP_RIGHT + 36 + 6f), scale(SP_TOP+42));
			path.lineTo(width-scale(SP_RIGHT + 36 + 6f), .5f*height + scale(24));
			path.lineTo(width-scale(6f), height-scale(SP_BOTTOM+42));
			path.lineTo(scale(SP_LEFT+42), height-scale(SP_BOTTOM+42));
			path.lineTo(scale(SP_LEFT+42), scale(SP_TOP+42));
			canvas.drawPath(path, paint);

			// Plain direct leaves the whole Clifton Hill outline dimmed. Only night train lights
			// the bottom stretch from fssX out to the right edge.
			if(loopDirection == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN){
				//Redraw the operating part at full colour
				path.reset();
				path.moveTo(fssX, height-scale(SP_BOTTOM+42));
				path.lineTo(width-scale(6f), height-scale(SP_BOTTOM+42));
				paint.setColor(getLineColour(context, loopLineId));

				canvas.drawPath(path, paint);
			}

			break;
		case CityLoopJson.CAUFIELD:
			// Same shape as Clifton Hill at different insets: left at 21 dp, top at 35 dp, right
			// at width - 55 dp. Its exit diagonal reaches the edge on the bottom track, 11 dp up.
			path.moveTo(scale(SP_LEFT + 6), scale(SP_TOP + 30)); // top left
			path.lineTo(width-scale(SP_RIGHT + 30), scale(SP_TOP + 30));
			path.lineTo(width-scale(SP_RIGHT + 30), height-scale(SP_BOTTOM+42));
			path.lineTo(width-scale(6f), height-scale(SP_BOTTOM+6f));
			path.lineTo(scale(SP_LEFT + 6), height-scale(SP_BOTTOM+6f));
			path.lineTo(scale(SP_LEFT + 6), scale(SP_TOP + 30));
			canvas.drawPath(path, paint);

			if(loopDirection == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN){
				//Redraw the operating part at full colour
				path.reset();
				path.moveTo(fssX, height-scale(SP_BOTTOM+6f));
				path.lineTo(width-scale(6f), height-scale(SP_BOTTOM+6f));
				paint.setColor(getLineColour(context, loopLineId));

				canvas.drawPath(path, paint);
			}
			break;
		case CityLoopJson.NORTHERN:
			// Northern starts at the top-left corner (6, 6) dp and steps diagonally into its
			// rectangle at (33, 23) dp. It leaves the diagram at the opposite corner from the
			// other lines.
			path.moveTo(scale(6), scale(6)); // top left
			path.lineTo(scale(33), scale(23)); // indent in to make room for the loop
			path.lineTo(width-scale(43), scale(23));
			path.lineTo(width-scale(43), height-scale(23));
			path.lineTo(width-scale(79), height-scale(23)); // loop-corner
			path.lineTo(scale(33), height-scale(23));
			path.lineTo(scale(33), scale(23));
			canvas.drawPath(path, paint);

			// The Northern line restores colour for direct as well as night train. The lit section
			// runs from fssX along the bottom, up the left side and out to the corner.
			if(loopDirection == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN || loopDirection == LoopLine.LOOP_DIRECTION_DIRECT){
				//Redraw the operating part at full colour
				path.reset();
				path.moveTo(fssX, height-scale(23));
				path.lineTo(scale(33), height-scale(23));
				path.lineTo(scale(33), scale(23)); // indent in to make room for the loop
				path.lineTo(scale(6), scale(6)); // top left
				paint.setColor(getLineColour(context, loopLineId));

				canvas.drawPath(path, paint);
			}
			break;
		case CityLoopJson.BURNLEY:
			// Burnley branches at the foot of its right side. One segment runs out to the edge 23
			// dp up; moveTo then returns to that point to start a second segment down to the 35 dp
			// bottom track and round to the start.
			path.moveTo(scale(SP_LEFT+30), scale(SP_TOP+6)); // top
			path.lineTo(width-scale(SP_RIGHT + 6), scale(SP_TOP+6));
			path.lineTo(width-scale(SP_RIGHT + 6), height-scale(SP_BOTTOM + 42));
			path.lineTo(width-scale(6f), height-scale(23));
			path.moveTo(width-scale(SP_RIGHT + 6), height-scale(SP_BOTTOM + 42));
			path.lineTo(width-scale(26.400002f), height-scale(SP_BOTTOM + 30));
			path.lineTo(scale(SP_LEFT+30), height-scale(SP_BOTTOM + 30));
			path.lineTo(scale(SP_LEFT+30), scale(SP_TOP+6)); // top
			canvas.drawPath(path, paint);
			if(loopDirection == LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN){
				//Redraw the operating part at full colour
				path.reset();
				// The lit night-train stretch runs along the bottom track to width - 21 dp and
				// then up the exit diagonal to the edge.
				path.moveTo(fssX, height-scale(SP_BOTTOM + 30));
				path.lineTo(width-scale(21), height-scale(SP_BOTTOM + 30));
				path.lineTo(width-scale(6f), height-scale(23));
				paint.setColor(getLineColour(context, loopLineId));

				canvas.drawPath(path, paint);
			}
			break;
		}
	}


	/**
	 * Arrow pointing towards -y: a shaft of length dim with two barbs at 60 degrees
	 */
	public static Path getAxialSymbol(float dim){
		// barbLength is a third of dim. For dim 15 the barbs are 5 long, with x_off 2.5 and y_off
		// about 4.33. They meet the tip at (0, -7.5).
		final float barbLength = dim / 3;
		final double w60deg = Math.PI/3;
		float x_off = (float) (Math.cos(w60deg)*barbLength);
		float y_off = (float) (Math.sin(w60deg)*barbLength);

		Path symbolAxial = new Path();

		symbolAxial.reset();
		// The shaft runs from +dim/2 to -dim/2, so the arrow's midpoint is the origin. The second
		// barb starts with moveTo at the tip, so the barbs are separate strokes, not a closed
		// shape.
		symbolAxial.moveTo(0f, dim/2);
		symbolAxial.lineTo(0f, -dim/2f);
		symbolAxial.lineTo(-x_off, -dim/2f + y_off);

		symbolAxial.moveTo(0f, -dim/2f);
		symbolAxial.lineTo(x_off, -dim/2f + y_off);
		return symbolAxial;
	}

	/**
	 * Maps each of the four line ids to its colour resource. Any other id falls back to the
	 * default grey text colour.
	 */
	public static int getLineColour(Context c, int loopLineId) {
		switch (loopLineId) {
		case CityLoopJson.CLIFTON_HILL:
			return c.getResources().getColor(R.color.clifton_hill);
		case CityLoopJson.CAUFIELD:
			return c.getResources().getColor(R.color.caufield);
		case CityLoopJson.NORTHERN:
			return c.getResources().getColor(R.color.northern);
		case CityLoopJson.BURNLEY:
			return c.getResources().getColor(R.color.burnley);
		default: 
			return c.getResources().getColor(R.color.default_gray_text);
		}
	}

	/**
	 * Converts dp to pixels with no rounding. Drawable bounds need whole pixels, so those callers
	 * use scaleInt.
	 */
	public final static float scale(float in) {
		return density*in;
	}

	/**
	 * Rounds half up for positive input by adding 0.5 before truncating. With density 1.5, 26.2 dp
	 * gives 39.3 + 0.5 = 39.8, so 39 px, and 13 dp gives 19.5 + 0.5 = 20 px.
	 */
	public final static int scaleInt(float in) {
		return (int)(density*in + 0.5);
	}
}
