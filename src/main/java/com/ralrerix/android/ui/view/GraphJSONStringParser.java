/*
 * Parses a JSON graph description from one InputStream with Android's JsonReader, along two
 * separate paths. The chart path starts at readJSONGraphStream. It holds the controller's chart
 * semaphore while it fills the controller's graph object with the graph type and size, a list of
 * units that each carry render instructions, a list of formats, the initially selected areas and a
 * warning message. While it parses, it reports progress for multi-threaded rendering. The tooltip
 * path starts at readJSONGraphTooltipStream or readJSONGraphHighLightedAreaStream and turns an
 * "Areas" array into tooltip records and highlight areas that this object keeps for its getters.
 * Every entry point wraps the same stream, and the unit and instruction counters are fields shared
 * by the nested read methods, which depend on the order ReadUnitsArray advances them in.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;

import com.ralrerix.android.ui.controller.GraphViewerController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Keeps the results of the tooltip path between the parse and the getter calls. The progress
 * counters below only mean something while a chart parse is running.
 */
public class GraphJSONStringParser {
    /**
     * Despite its name, this is the raw input stream and not a string. Every read entry point
     * wraps it in a new UTF-8 JsonReader, so the first parse consumes it, and the tooltip entry
     * points also close it through the reader.
     */
    public InputStream mGraphJSONString;
	/**
	 * Null until ReadTooltipInfoArray meets an "Areas" key. From then on it is replaced with a
	 * fresh list each time that key appears.
	 */
	protected ArrayList<GraphTooltipInfo> mGraphTooltips;
	/**
	 * Built only by readJSONGraphHighLightedAreaStream, with one entry per parsed tooltip area in
	 * the same order.
	 */
	protected ArrayList<HighLightedArea> mGraphHighLightedAreaList;
	/**
	 * Rebuilt by ReadInitSelectedAreas on each call. The same list object is also handed to the
	 * controller during a chart parse.
	 */
	protected ArrayList<HighLightedArea> mGraphInitSelectedAreaList;
	/**
	 * Supplies the graph object the chart path writes into, its semaphore and the multi-threaded
	 * parsing switch. It is null when the single-argument constructor is used, and the tooltip
	 * path never touches it.
	 */
	protected GraphViewerController mGraphViewerController;
	/**
	 * Set to true when either the "tks" or the "tty" key is seen in the tooltip JSON. It is never
	 * reset back to false.
	 */
	protected boolean mIsGraphHasTarget;
	protected String mTargetKey;
	/**
	 * Position in UnitsArray of the unit being parsed. It is -1 before the first unit, and
	 * ReadGraphUnit and ReadInsArray index UnitsArray with it, so it must match the unit that was
	 * just added.
	 */
	protected int mParsedUnitIndex;
	/**
	 * Count of instructions parsed so far in the current unit. It is reset to 0 for each unit and
	 * compared against the batch size below to decide when to report progress.
	 */
	protected int mParsedRenderInsIndex;
	/**
	 * Index of the first unit whose IsAnimated value is nonzero, or -1 when none has been seen.
	 * Only units before it report progress instruction by instruction. The constructor sets it to
	 * -1 and ReadGraphUnit sets it once; nothing else resets it.
	 */
	protected int mAnimationUnitIndex;
	/**
	 * Batch size for progress reports. With 150, a unit of 320 instructions reports at 150 and 300
	 * inside the loop and reports 320 after the loop ends.
	 */
	public final int mRenderInsNumOneCircle=150;
	
	
	/**
	 * Only stores the stream and the controller. The list fields start out null, so the getters
	 * return null until a matching parse has run.
	 */
	public GraphJSONStringParser(InputStream iGraphJSON, GraphViewerController iGraphViewerController)
	{
		mGraphJSONString=iGraphJSON;
		mGraphViewerController=iGraphViewerController;
		mGraphTooltips=null;
		mGraphHighLightedAreaList=null;
		mGraphInitSelectedAreaList=null;
		mAnimationUnitIndex=-1;
		mIsGraphHasTarget=false;
		mTargetKey=null;
	}
	
	/**
	 * Leaves the controller null. That is enough for the tooltip and highlight methods, but the
	 * chart path dereferences the controller from its first statement.
	 */
	public GraphJSONStringParser(InputStream iGraphJSON)
	{
	   this(iGraphJSON,null);
	}
	
	//parse the stream and build mGraphHighLightedAreaList, keeping the previous tooltips
	public boolean readJSONGraphHighLightedAreaStream() throws IOException {
		// UTF-8 decoding is fixed here. The reader is closed after parsing, and closing it also
		// closes the underlying stream.
		JsonReader reader = new JsonReader(new InputStreamReader(mGraphJSONString, "UTF-8"));

		// ReadTooltipInfoArray replaces mGraphTooltips. The copy taken here lets the earlier
		// tooltip list, or null, be put back once the highlight list has been built.
		ArrayList<GraphTooltipInfo> lBackUp = null;
		if (mGraphTooltips != null) {
			lBackUp = new ArrayList<GraphTooltipInfo>(mGraphTooltips);
		}

		// Besides filling mGraphTooltips, this may set mTargetKey and mIsGraphHasTarget. Those two
		// are not restored afterwards, unlike the tooltip list.
		boolean lResult = ReadTooltipInfoArray(reader);
		reader.close();

        if(lResult==true) {
        	// A new list on each successful call. Entry i corresponds to the i-th element of the
        	// parsed "Areas" array.
        	mGraphHighLightedAreaList = new ArrayList<HighLightedArea>();
        	int lNumOfArea=mGraphTooltips.size();
        	for(int i=0;i<lNumOfArea;i++) {
        		HighLightedArea lHighLightedArea = new HighLightedArea(
        				mGraphTooltips.get(i).mCoords,
        				mGraphTooltips.get(i).mShapeId,
        				mGraphTooltips.get(i).mObjectId, 
        				mGraphTooltips.get(i).mSeriesId, 
        				mGraphTooltips.get(i).mGroupId, 
        				mGraphTooltips.get(i).mSeriesColor);
        		// A Selectable value of -1 marks the area as deselected. Any other value makes it
        		// selectable.
        		if(mGraphTooltips.get(i).mSelectable!=-1){
        			lHighLightedArea.setDeselect(false);
        		}else{
        			lHighLightedArea.setDeselect(true);
        		}
        		mGraphHighLightedAreaList.add(lHighLightedArea);
        	}
        }
        // Restores the tooltip list that existed before the call. The tooltips parsed here only
        // live on through the highlight areas, and GetGraphTooltips keeps returning the earlier
        // list.
        mGraphTooltips=lBackUp;
		return lResult;
	}
	
	//parse the stream and initial values for the mGraphInitSelectedAreaList
	public ArrayList<HighLightedArea> ReadInitSelectedAreas(JsonReader reader) throws IOException {
		
		// Assigned before the array is read, so the field holds the new list even while it is
		// still being filled. Earlier entries are dropped, not appended to.
		mGraphInitSelectedAreaList=new ArrayList<HighLightedArea>();
		reader.beginArray();
		while (reader.hasNext()) {
			// Reuses the tooltip unit reader, so each element accepts the same keys as a tooltip
			// area. Text, Point and Selectable are parsed but not carried into the area.
			GraphTooltipInfo lTempTooltipInfo=ReadTooltipInfoUnit(reader);
			HighLightedArea lHighLightedArea=new HighLightedArea(
					 lTempTooltipInfo.mCoords, 
					 lTempTooltipInfo.mShapeId,
					 lTempTooltipInfo.mObjectId, 
					 lTempTooltipInfo.mSeriesId, 
					 lTempTooltipInfo.mGroupId, 
					 lTempTooltipInfo.mSeriesColor);
			mGraphInitSelectedAreaList.add(lHighLightedArea);
		}
		reader.endArray();
		// Returns the same object held in the field, so the controller and
		// GetGraphInitSelectedAreaList share a single list.
		return mGraphInitSelectedAreaList;
	}
	
	//parse stream to tooltips info array
	public boolean readJSONGraphTooltipStream() throws IOException {		

		JsonReader reader = new JsonReader(new InputStreamReader(mGraphJSONString, "UTF-8"));
		// Fills mGraphTooltips and the target fields. The highlight list is left untouched.
		boolean result= ReadTooltipInfoArray(reader);
		// Closes the JsonReader, which also closes the stream, so the parser cannot read the
		// stream again afterwards.
		reader.close();
		return result;
	}
	
	/**
	 * Expects the top-level value to be an object. "Areas" holds the tooltip records, "tks" holds
	 * the target key and "tty" only marks that a target exists.
	 */
	public boolean ReadTooltipInfoArray(JsonReader reader) throws IOException
	{
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("Areas")) {
				// A new list is made for each "Areas" key, so if the key repeats, only the last
				// array survives.
				mGraphTooltips=new ArrayList<GraphTooltipInfo>();
				reader.beginArray();
				while (reader.hasNext()) {
					mGraphTooltips.add(ReadTooltipInfoUnit(reader));
				}
				reader.endArray();
			} 
			else if (name.equals("tks")) {
				mTargetKey=reader.nextString();
				mIsGraphHasTarget=true;
			}
			else if (name.equals("tty")) {
				// The value of "tty" is discarded; only the presence of the key counts.
				reader.skipValue();
				mIsGraphHasTarget=true;
			}
			else{
				return true;
			}
		}
		reader.endObject();
		// Returns true once the object has been read to its end. Malformed input surfaces as an
		// IOException or a runtime exception from JsonReader, not as false.
		return true;
	}
	
	/**
	 * Builds one tooltip record from one JSON object. Keys that are missing leave the
	 * GraphTooltipInfo defaults in place, and unknown keys are skipped, so the keys may come in
	 * any order.
	 */
	public GraphTooltipInfo ReadTooltipInfoUnit(JsonReader reader) throws IOException
	{
		GraphTooltipInfo lTooltip = new GraphTooltipInfo();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("OID")) {
				lTooltip.mObjectId = reader.nextInt();
			} 
			else if (name.equals("SID")) {
				lTooltip.mSeriesId = reader.nextInt();
			} 
			else if (name.equals("GID")) {
				lTooltip.mGroupId = reader.nextInt();
			} 
			else if (name.equals("Shape")) {
				lTooltip.mShapeId= reader.nextInt();
			} 
			else if (name.equals("Point")) {
				// "Point" is a nested object whose X and Y are read with nextInt. JsonReader
				// throws NumberFormatException when a value is not exactly representable as an
				// int, so a value such as 12.5 fails the whole parse.
				reader.beginObject();
				while(reader.hasNext()){
					String PointName=reader.nextName();
					if(PointName.equals("X"))
							lTooltip.mDataPointX=reader.nextInt();
					else if(PointName.equals("Y")) 
							lTooltip.mDataPointY=reader.nextInt();
					else 
						reader.skipValue();
				}
				reader.endObject();
			} 
			else if (name.equals("Coords")) {
				// "Coords" is a flat array of numbers that is copied as it comes. Each occurrence
				// of the key starts a new list, so a repeated key keeps only its last array.
				lTooltip.mCoords=new ArrayList<Double>();
				reader.beginArray();
				while (reader.hasNext()) {
					lTooltip.mCoords.add(reader.nextDouble());
				}
				reader.endArray();
			} 
			else if (name.equals("Selectable")) {
				lTooltip.mSelectable = reader.nextInt();
			} 
			else if (name.equals("Text")) {
				lTooltip.mDataString = reader.nextString();
			} 
			else if (name.equals("SC")) {
				// The series color arrives as a hex string and is converted to an opaque Android
				// color int.
				String lSeriesColor=reader.nextString();
				lTooltip.mSeriesColor=StringToColor(lSeriesColor);
			} 
			else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return lTooltip;
	}
	
	/**
	 * Reads the first six characters as RRGGBB hex pairs. The string must hold at least six
	 * characters, or charAt throws StringIndexOutOfBoundsException. For example, "ff8000" gives R
	 * = 15*16+15 = 255, G = 8*16+0 = 128 and B = 0.
	 */
	public int StringToColor(String iString) {
		int r;
		int R=0;
		int G=0;
		int B=0;
		// Positions 0 and 1 feed R, 2 and 3 feed G, and 4 and 5 feed B. In each pair, the even
		// position is the high nibble and is multiplied by 16.
		for (int i = 0; i < 6; i++) {
			r = iString.charAt(i);
			if (i < 2) {
				int lDigit = 0;
				// 48 to 57 are the character codes of '0' to '9', and 97 to 102 those of 'a' to
				// 'f'. These map to digit values 0 to 9 and 10 to 15.
				if (r >= 48 && r <= 57)
					lDigit = (r - 48);
				else if (r >= 97 && r <= 102) {
					lDigit = r - 97 + 10;
				}
				if (i == 0)
					R += lDigit * 16;
				else
					R += lDigit;
			} else if (i < 4) {
				int lDigit = 0;
				if (r >= 48 && r <= 57)
					lDigit = (r - 48);
				else if (r >= 97 && r <= 102) {
					lDigit = r - 97 + 10;
				}
				if (i == 2)
					G += lDigit * 16;
				else
					G += lDigit;
			} else {
				int lDigit = 0;
				if (r >= 48 && r <= 57)
					lDigit = (r - 48);
				else if (r >= 97 && r <= 102) {
					lDigit = r - 97 + 10;
				}
				if (i == 4)
					B += lDigit * 16;
				else
					B += lDigit;
			}
		}
		// Color.rgb always sets alpha to 255, so the resulting color is fully opaque.
		return Color.rgb(R,G,B);
	}
	
    //parse stream to units and formats and area
	public boolean readJSONGraphStream() throws IOException {		

		// Needs a non-null controller. The reader is handed straight to the chart parser.
		JsonReader reader = new JsonReader(new InputStreamReader(mGraphJSONString, "UTF-8"));
		return ReaderUnitsAndFormatsArray(reader);
	}
	
	
	/**
	 * Parses the whole chart object into the controller's graph object. The result is written as
	 * side effects on that object and on the controller rather than returned.
	 */
	public boolean ReaderUnitsAndFormatsArray(JsonReader reader) throws IOException {
		 try {
			// The permit is held for the whole parse and released in the finally block below,
			// whether the parse completes or fails.
			mGraphViewerController.GetJSONGraph().mChartSemaphore.acquire();//ensure this exclusive operation does not be interrupted
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 // Both counters start at -1. ReadUnitsArray increments the unit index before reading each
		 // unit, so the first unit is index 0.
		 mParsedRenderInsIndex=-1;
		 mParsedUnitIndex=-1;
		try {
		// Lenient mode lets JsonReader accept relaxed syntax, such as unquoted names or
		// single-quoted strings, instead of throwing.
		reader.setLenient(true);
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("graphType")) {
				// GraphType, GraphWidth and GraphHeight are read as ints and written directly onto
				// the shared graph object.
				mGraphViewerController.GetJSONGraph().GraphType = reader.nextInt();
			} 
			else if (name.equals("GW")) {
				mGraphViewerController.GetJSONGraph().GraphWidth=reader.nextInt();
			} 
			else if (name.equals("GH")) {
				mGraphViewerController.GetJSONGraph().GraphHeight=reader.nextInt();
			} 
			else if (name.equals("UnitList")) {
				ReadUnitsArray(reader);
			} else if (name.equals("FormatList")) {
				ReadFormatArray(reader);
			} else if (name.equals("Areas")) {
				// In the chart JSON, "Areas" describes the initially selected areas. It is parsed
				// with the tooltip unit reader and handed to the controller.
				mGraphViewerController.SetInitHighLightAreaList(ReadInitSelectedAreas(reader));
			} else if (name.equals("data")) {
				// The "data" object only contributes its "eg" text. mWarningMSG becomes null when
				// that key is absent.
				mGraphViewerController.GetJSONGraph().mWarningMSG=ReadWarningMessage(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		} finally {
		mGraphViewerController.GetJSONGraph().mChartSemaphore.release();
		}
		// Returns true on every path that finishes. Parse errors reach the caller as exceptions
		// after the semaphore has been released.
		return true;
	}
	
	/**
	 * Reads one object and returns the string under "eg", skipping every other key. If "eg"
	 * repeats, the last value wins.
	 */
	public String ReadWarningMessage(JsonReader reader) throws IOException
	{
		String lWarningMSG=null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name=reader.nextName();
			if (name.equals("eg"))
				lWarningMSG=reader.nextString();
			else
				reader.skipValue();
		}
		reader.endObject();
		return lWarningMSG;
	}
	
	public void ReadFormatArray(JsonReader reader) throws IOException {
		// FormatsArray is replaced, not merged. ReadFormatUnit appends to it, so the formats end
		// up in the same order as in the JSON array.
		mGraphViewerController.GetJSONGraph().FormatsArray = new ArrayList<FormatUnit>();
		reader.beginArray();
		while (reader.hasNext()) {
			ReadFormatUnit(reader);
		}
		reader.endArray();
	}
	
	public void ReadUnitsArray(JsonReader reader) throws IOException {
		// UnitsArray is replaced before any unit is read, because ReadGraphUnit appends to this
		// new list.
		mGraphViewerController.GetJSONGraph().UnitsArray = new ArrayList<GraphUnit>();
		reader.beginArray();
		while (reader.hasNext()) {
		    // The increment has to happen before ReadGraphUnit adds the unit. That keeps
		    // mParsedUnitIndex equal to the new unit's position, which ReadGraphUnit and
		    // ReadInsArray use with UnitsArray.get.
		    mParsedUnitIndex++;
		    mParsedRenderInsIndex=0;
			ReadGraphUnit(reader);
		}
		reader.endArray();
        // Once all units are read, and only when multi-threaded parsing is on and an animated unit
        // exists, the controller is told that the animated unit is at instruction 0. Units before
        // it have already reported their own progress.
        if((mAnimationUnitIndex!=-1) && mGraphViewerController.isUseMultipleThreadsJsonPaser()){//notify from the first animation rendered ins
        	mGraphViewerController.setParsedGraphRenderIns(mAnimationUnitIndex, 0);
		}
	}
	
	public void ReadGraphUnit(JsonReader reader) throws IOException {
		// The unit is added before its fields are parsed, so the UnitsArray.get(mParsedUnitIndex)
		// calls below reach this same object.
		GraphUnit lGraphUnit=new GraphUnit();
		mGraphViewerController.GetJSONGraph().UnitsArray.add(lGraphUnit);
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			if (name.equals("IsAnimated")) {
			    // Any nonzero value counts as animated. Only the first animated unit's index is
			    // recorded, because later units find mAnimationUnitIndex already set.
			    int animatedValue= reader.nextInt();
			    mGraphViewerController.GetJSONGraph().UnitsArray.get(mParsedUnitIndex).IsAnimated=animatedValue==0?false : true;
			    if((animatedValue!=0)&&(mAnimationUnitIndex==-1)){
			    	mAnimationUnitIndex=mParsedUnitIndex;
			    }
			} else if (name.equals("InstructionList")) {
				// A new instruction list is made for each InstructionList key, so if the key
				// repeats, only the last array's instructions are kept.
				mGraphViewerController.GetJSONGraph().UnitsArray.get(mParsedUnitIndex).mInstructionList=new ArrayList<RenderInstruction>();
				ReadInsArray(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	public void ReadInsArray(JsonReader reader) throws IOException {
	    // IsAnimated is read once, before the array. For it to change how instructions are parsed,
	    // "IsAnimated" must come before "InstructionList" in the unit object; otherwise whatever
	    // the unit already held is used.
	    boolean iIsAnimated=mGraphViewerController.GetJSONGraph().UnitsArray.get(mParsedUnitIndex).IsAnimated;
		reader.beginArray();
		while (reader.hasNext()) {
			mGraphViewerController.GetJSONGraph().UnitsArray.get(mParsedUnitIndex).mInstructionList.add(ReadRenderIns(reader, iIsAnimated));
			// The count is advanced after each instruction is added. Progress goes to the
			// controller every 150 instructions, and only for units before the first animated
			// unit, or for every unit when there is no animated unit.
			mParsedRenderInsIndex++;
			if(mGraphViewerController.isUseMultipleThreadsJsonPaser()){
			   if(((mAnimationUnitIndex==-1)||(mParsedUnitIndex<mAnimationUnitIndex))&&(mParsedRenderInsIndex%mRenderInsNumOneCircle==0)){
			      mGraphViewerController.setParsedGraphRenderIns(mParsedUnitIndex, mParsedRenderInsIndex);
			   }
			}
		}
		reader.endArray();
		// Reports the leftover count when the last batch was partial. For 320 instructions, 320 %
		// 150 = 20, so 320 is reported. For 300, the loop has already reported 300, so nothing
		// more is sent. An empty unit gives 0 % 150 = 0 and reports nothing.
		if((mGraphViewerController.isUseMultipleThreadsJsonPaser())&&((mAnimationUnitIndex==-1)||(mParsedUnitIndex<mAnimationUnitIndex))&&(mParsedRenderInsIndex%mRenderInsNumOneCircle!=0)){
			mGraphViewerController.setParsedGraphRenderIns(mParsedUnitIndex, mParsedRenderInsIndex);
		}
	}
	
	/**
	 * Builds one instruction from one object. "Ins" selects the parameter layout, and isAnimated
	 * switches most layouts from plain numbers to arrays of per-state values.
	 */
	public RenderInstruction ReadRenderIns(JsonReader reader, boolean isAnimated) throws IOException {
		RenderInstruction lRenderIns=new RenderInstruction();
		reader.beginObject();
		while (reader.hasNext()) {
			String Insname = reader.nextName();
			// Only keys that follow "Ins" are read as parameters. Keys that come before it are
			// skipped by the outer else, because the switch is the only code that reads
			// parameters.
			if (Insname.equals("Ins")) {
				int InsIndex=reader.nextInt();
				lRenderIns.InsIndex=InsIndex;
				// the instruction's parameters follow the "Ins" key in the same object
				switch(InsIndex)
				{
				case RenderInstruction.InsScale: {
					// Each case reads the remaining keys of the same object. When a case returns,
					// hasNext is false and the outer loop ends.
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("X")) {
							lRenderIns.mParameters.X = reader.nextDouble();
						} else if (name.equals("Y")) {
							lRenderIns.mParameters.Y = reader.nextDouble();
						} else {
							reader.skipValue();
						}
					}
					break;
				}
				// Rotation takes its anchor from a nested "Anchor" object into X and Y, and its
				// angle from "Radian". The layout is the same whether or not the unit is animated.
				case RenderInstruction.InsRotate: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Anchor")) {
							reader.beginObject();
							while (reader.hasNext()) {
								String anchorname = reader.nextName();
								if (anchorname.equals("X")) {
									lRenderIns.mParameters.X = reader.nextDouble();
								} else if (anchorname.equals("Y")) {
									lRenderIns.mParameters.Y = reader.nextDouble();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals("Radian")) {
							lRenderIns.mParameters.Radian = reader.nextDouble();
						} else {
							reader.skipValue();
						}

					}
					break;
				}
				case RenderInstruction.InsMoveTo: {
					// In static units X, Y and CA are single numbers. In animated units each is an
					// array, and the first two values go into XV, YV, BPX and BPY.
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								lRenderIns.mParameters.X = reader.nextDouble();
							} else if (name.equals("Y")) {
								lRenderIns.mParameters.Y=reader.nextDouble();
							} else if (name.equals("CA")) {
								lRenderIns.mParameters.CA=reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									// Keeps at most two values and reads and discards the rest, so
									// "X":[10,20,30] gives XV = {10, 20}. With a single value,
									// XV[1] stays at the array default of 0.0.
									if (lIndex < 2) {
										lRenderIns.mParameters.XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Y")) {
								reader.beginArray();
								lRenderIns.mParameters.YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.YV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CA")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									// For scalar parameters inside animated units, only the first
									// array element is stored; the others are consumed and
									// dropped.
									if (lIndex++ < 1) {
										lRenderIns.mParameters.CA=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPX")) {
								reader.beginArray();
								lRenderIns.mParameters.BPX = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPX[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPY")) {
								reader.beginArray();
								lRenderIns.mParameters.BPY = new double[2];
								
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPY[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
						
					}
					break;
				}
				// Line-to uses exactly the same keys and array handling as move-to, for both
				// static and animated units.
				case RenderInstruction.InsLineTo: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								lRenderIns.mParameters.X = reader.nextDouble();
							} else if (name.equals("Y")) {
								lRenderIns.mParameters.Y = reader.nextDouble();
							} else if (name.equals("CA")) {
								lRenderIns.mParameters.CA = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Y")) {
								reader.beginArray();
								lRenderIns.mParameters.YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.YV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CA")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.CA=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPX")) {
								reader.beginArray();
								lRenderIns.mParameters.BPX = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPX[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPY")) {
								reader.beginArray();
								lRenderIns.mParameters.BPY = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPY[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				// Adds the two control points CP1 and CP2 to the end point. In animated units each
				// coordinate becomes a two-value array, for example CP1XV.
				case RenderInstruction.InsBezierCurveTo: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								lRenderIns.mParameters.X = reader.nextDouble();
							} else if (name.equals("Y")) {
								lRenderIns.mParameters.Y = reader.nextDouble();
							} else if (name.equals("CP1X")) {
								lRenderIns.mParameters.CP1X = reader.nextDouble();
							} else if (name.equals("CP1Y")) {
								lRenderIns.mParameters.CP1Y = reader.nextDouble();
							} else if (name.equals("CP2X")) {
								lRenderIns.mParameters.CP2X = reader.nextDouble();
							} else if (name.equals("CP2Y")) {
								lRenderIns.mParameters.CP2Y = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Y")) {
								reader.beginArray();
								lRenderIns.mParameters.YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.YV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CP1X")) {
								reader.beginArray();
								lRenderIns.mParameters.CP1XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CP1XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CP1Y")) {
								reader.beginArray();
								lRenderIns.mParameters.CP1YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CP1YV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CP2X")) {
								reader.beginArray();
								lRenderIns.mParameters.CP2XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CP2XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("CP2Y")) {
								reader.beginArray();
								lRenderIns.mParameters.CP2YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CP2YV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				// Static rectangles read X, Y, W and H as numbers. Animated ones read each as an
				// array and keep the first two values in XV, YV, WV and HV.
				case RenderInstruction.InsAddRect: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								lRenderIns.mParameters.X = reader.nextDouble();
							} else if (name.equals("Y")) {
								lRenderIns.mParameters.Y = reader.nextDouble();
							} else if (name.equals("W")) {
								lRenderIns.mParameters.W = reader.nextDouble();
							} else if (name.equals("H")) {
								lRenderIns.mParameters.H = reader.nextDouble();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Y")) {
								reader.beginArray();
								lRenderIns.mParameters.YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.YV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("W")) {
								reader.beginArray();
								lRenderIns.mParameters.WV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.WV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("H")) {
								reader.beginArray();
								lRenderIns.mParameters.HV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.HV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				// Arc centre, radius and angles become two-value arrays when animated.
				// AntiClockwise keeps only its first array element as an int.
				case RenderInstruction.InsAddArc: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								lRenderIns.mParameters.X = reader.nextDouble();
							} else if (name.equals("Y")) {
								lRenderIns.mParameters.Y = reader.nextDouble();
							} else if (name.equals("Radius")) {
								lRenderIns.mParameters.Radius = reader.nextDouble();
							} else if (name.equals("StartAngle")) {
								lRenderIns.mParameters.StartAngle = reader.nextDouble();
							} else if (name.equals("EndAngle")) {
								lRenderIns.mParameters.EndAngle = reader.nextDouble();
							} else if (name.equals("AntiClockwise")) {
								lRenderIns.mParameters.AntiClockwise = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("X")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.XV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Y")) {
								reader.beginArray();
								lRenderIns.mParameters.YV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.YV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("Radius")) {
								reader.beginArray();
								lRenderIns.mParameters.RadiusV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.RadiusV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("StartAngle")) {
								reader.beginArray();
								lRenderIns.mParameters.StartAngleV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.StartAngleV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("EndAngle")) {
								reader.beginArray();
								lRenderIns.mParameters.EndAngleV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.EndAngleV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("AntiClockwise")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.AntiClockwise=reader.nextInt();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				case RenderInstruction.InsAddGaugeMarker: {
					// Gauge marker parameters are only read for animated units. For a static unit
					// the case reads nothing, the outer loop skips the remaining keys, and the
					// parameters keep their defaults.
					if (isAnimated == true) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("MarkSize")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.MarkerSize = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("MarkShape")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.MarkerShape = reader.nextInt();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if (name.equals("Angle")) {
								reader.beginArray();
								int lIndex = 0;
								// Angle, BPX and BPY keep two values each. MarkSize, MarkShape and
								// NeedleSize keep only the first element of their arrays.
								lRenderIns.mParameters.Angle = new double[2];
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.Angle[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("NeedleSize")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.NeedleSize=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPX")) {
								reader.beginArray();
								int lIndex = 0;
								lRenderIns.mParameters.BPX = new double[2];
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPX[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("BPY")) {
								reader.beginArray();
								int lIndex = 0;
								lRenderIns.mParameters.BPY = new double[2];
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.BPY[lIndex++] = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							}else{
								reader.skipValue();
							}

						}
					}

					break;
				}
				// Line width and line join each read a single scalar, whether or not the unit is
				// animated.
				case RenderInstruction.InsSetLineWidth: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("LineWidth")) {
							lRenderIns.mParameters.LineWidth = reader.nextDouble();
						} else {
							reader.skipValue();
						}
					}
					break;
				}
				case RenderInstruction.InsSetLineJoin: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Type")) {
							lRenderIns.mParameters.Type = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					break;
				}
				// A simple fill reads the same scalar keys in static and animated units.
				case RenderInstruction.InsFillSimple: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						} else if (name.equals("DarkerFactor")) {
							lRenderIns.mParameters.DarkerFactor = reader.nextDouble();
						} else if (name.equals("HEP")) {
							lRenderIns.mParameters.HEP = reader.nextInt();
						}else{
							reader.skipValue();
						}
					}
					break;
				}
				// A static gradient reads "BoundingRect" as one object. An animated gradient reads
				// it as an array of rect objects, writing element i into index i of XV, YV, WV and
				// HV.
				case RenderInstruction.InsFillGradient: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("BoundingRect")) {
								reader.beginObject(); 
								while (reader.hasNext()) {
									String boundingrectname = reader.nextName();
									if (boundingrectname.equals("X")) {
										lRenderIns.mParameters.X = reader.nextDouble();
									} else if (boundingrectname.equals("Y")) {
										lRenderIns.mParameters.Y = reader.nextDouble();
									} else if (boundingrectname.equals("Width")) {
										lRenderIns.mParameters.W = reader.nextDouble();
									} else if (boundingrectname.equals("Height")) {
										lRenderIns.mParameters.H = reader.nextDouble();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							} else if (name.equals("DarkerFactor")) {
								lRenderIns.mParameters.DarkerFactor = reader.nextDouble();
							}
							else{
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("BoundingRect")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								lRenderIns.mParameters.YV = new double[2];
								lRenderIns.mParameters.WV = new double[2];
								lRenderIns.mParameters.HV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									reader.beginObject(); 
									while (reader.hasNext()) {
										String boundingrectname = reader.nextName();
										if (boundingrectname.equals("X")) {
											lRenderIns.mParameters.XV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Y")) {
											lRenderIns.mParameters.YV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Width")) {
											lRenderIns.mParameters.WV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Height")) {
											lRenderIns.mParameters.HV[lIndex]=reader.nextDouble();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									// lIndex counts the rect objects read, so the first object
									// fills slot 0 and the second fills slot 1.
									lIndex++;
								}
								reader.endArray();
							} else if (name.equals("DarkerFactor")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.DarkerFactor=reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							}
							else{
								reader.skipValue();
							}
						}
						
					}
					break;
				}
				case RenderInstruction.InsFillEdgeType: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						} else if (name.equals("Polygon")) {
							// The polygon list is replaced each time the key appears. A static
							// unit gives a single polygon; an animated unit gives one polygon for
							// each inner array.
							lRenderIns.mParameters.mPolygon = new ArrayList<ArrayList<PointF>>();
					       // lX and lY are declared outside the point loop, so a point that lacks
					       // X or Y reuses the previous point's value, or 0 for the first point.
					       double lX=0;
					       double lY=0;
							if (isAnimated == false) {
								ArrayList<PointF> lPolygon = new ArrayList<PointF>();
								reader.beginArray();
								while (reader.hasNext()) {
									reader.beginObject();
									while (reader.hasNext()) {
										String lPointName=reader.nextName();
										if(lPointName.equals("X")){
											lX=reader.nextDouble();
										}
										else if(lPointName.equals("Y")){
											lY=reader.nextDouble();
										}
										else{
											reader.skipValue();
										}
									}
									reader.endObject();
									lPolygon.add(new PointF((float)lX, 	(float)lY));
								}
								reader.endArray();
								lRenderIns.mParameters.mPolygon.add(lPolygon);
							} else {
								reader.beginArray();
								while (reader.hasNext()) {
									ArrayList<PointF> lPolygon = new ArrayList<PointF>();
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String lPointName=reader.nextName();
											if(lPointName.equals("X")){
												lX=reader.nextDouble();
											}
											else if(lPointName.equals("Y")){
												lY=reader.nextDouble();
											}
											else{
												reader.skipValue();
											}
										}
										reader.endObject();
										lPolygon.add(new PointF((float)lX, (float)lY));
									}
									reader.endArray();
									lRenderIns.mParameters.mPolygon.add(lPolygon);
								}
								reader.endArray();
							}
						}else{
							reader.skipValue();
						}
					}
					break;
				}
				// Uses the same BoundingRect handling as the gradient fill. IsCircularShape is a
				// single int when static and the first array element when animated.
				case RenderInstruction.InsFillDonutOrSphere: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("BoundingRect")) {
								reader.beginObject();
								while (reader.hasNext()) {
									String boundingrectname = reader.nextName();
									if (boundingrectname.equals("X")) {
										lRenderIns.mParameters.X = reader.nextDouble();
									} else if (boundingrectname.equals("Y")) {
										lRenderIns.mParameters.Y = reader.nextDouble();
									} else if (boundingrectname.equals("Width")) {
										lRenderIns.mParameters.W = reader.nextDouble();
									} else if (boundingrectname.equals("Height")) {
										lRenderIns.mParameters.H = reader.nextDouble();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
							} else if (name.equals("IsCircularShape")) {
								lRenderIns.mParameters.IsCircularShape = reader.nextInt();
							} else {
								reader.skipValue();
							}
							
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("BoundingRect")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								lRenderIns.mParameters.YV = new double[2];
								lRenderIns.mParameters.WV = new double[2];
								lRenderIns.mParameters.HV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									reader.beginObject();
									while (reader.hasNext()) {
										String boundingrectname = reader.nextName();
										if (boundingrectname.equals("X")) {
											lRenderIns.mParameters.XV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Y")) {
											lRenderIns.mParameters.YV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Width")) {
											lRenderIns.mParameters.WV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Height")) {
											lRenderIns.mParameters.HV[lIndex]=reader.nextDouble();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									lIndex++;
								}
								reader.endArray();
							} else if (name.equals("IsCircularShape")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.IsCircularShape = reader.nextInt();
									} else {
										 reader.nextInt();
									}
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				// Radial gradient values are scalars when static. When animated, CX and CY keep
				// two values in CXV and CYV, and RGUsage, radii and HEP keep their first element.
				// ExtraDepth and ExtraIntensity stay scalars in both modes.
				case RenderInstruction.InsFillRadientGradient: {
					if (isAnimated == false) {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("RGUsage")) {
								lRenderIns.mParameters.RGUsage = reader.nextInt();
							} else if (name.equals("CX")) {
								lRenderIns.mParameters.CX = reader.nextDouble();
							} else if (name.equals("CY")) {
								lRenderIns.mParameters.CY = reader.nextDouble();
							} else if (name.equals("InnerRadius")) {
								lRenderIns.mParameters.InnerRadius = reader.nextDouble();
							} else if (name.equals("OuterRadius")) {
								lRenderIns.mParameters.OuterRadius=reader.nextDouble();
							} else if (name.equals("HEP")) {
								lRenderIns.mParameters.HEP = reader.nextInt();
							} else if (name.equals("ExtraDepth")) {
								lRenderIns.mParameters.ExtraDepth = reader.nextInt();
							} else if (name.equals("ExtraIntensity")) {
								lRenderIns.mParameters.ExtraIntensity = reader.nextInt();
							}else{
								reader.skipValue();
							}
						}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Format")) {
								lRenderIns.mParameters.FormatIndex = reader.nextInt();
							} else if (name.equals("RGUsage")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.RGUsage=reader.nextInt();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if (name.equals("CX")) {
								reader.beginArray();
								int lIndex = 0;
								lRenderIns.mParameters.CXV = new double[2];
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CXV[lIndex++]=reader.nextDouble();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if (name.equals("CY")) {
								reader.beginArray();
								int lIndex = 0;
								lRenderIns.mParameters.CYV = new double[2];
								while (reader.hasNext()) {
									if (lIndex < 2) {
										lRenderIns.mParameters.CYV[lIndex++] = reader.nextDouble();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if (name.equals("InnerRadius")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.InnerRadius = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("OuterRadius")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.OuterRadius = reader.nextDouble();
									} else {
										reader.nextDouble();
									}
								}
								reader.endArray();
							} else if (name.equals("HEP")) {
								reader.beginArray();
								int lIndex = 0;
								while (reader.hasNext()) {
									if (lIndex++ < 1) {
										lRenderIns.mParameters.HEP = reader.nextInt();
									} else {
										reader.nextInt();
									}
								}
								reader.endArray();
							} else if (name.equals("ExtraDepth")) {
								lRenderIns.mParameters.ExtraDepth = reader.nextInt();
							} else if (name.equals("ExtraIntensity")) {
								lRenderIns.mParameters.ExtraIntensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
					}
					break;
				}
				// Start and end points are read with nextInt into new PointF objects, so their
				// coordinates must be whole numbers.
				case RenderInstruction.InsFillDonut2Rect: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						} else if (name.equals("StartPoint")) {
							reader.beginObject();
							lRenderIns.mParameters.StartPoint = new PointF();
							while (reader.hasNext()) {
								String pointname = reader.nextName();
								if (pointname.equals("X")) {
									lRenderIns.mParameters.StartPoint.x=reader.nextInt();
								} else if (pointname.equals("Y")) {
									lRenderIns.mParameters.StartPoint.y=reader.nextInt();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals("EndPoint")) {
							reader.beginObject();
							lRenderIns.mParameters.EndPoint = new PointF();
							while (reader.hasNext()) {
								String pointname = reader.nextName();
								if (pointname.equals("X")) {
									lRenderIns.mParameters.EndPoint.x = reader.nextInt();
								} else if (pointname.equals("Y")) {
									lRenderIns.mParameters.EndPoint.y=reader.nextInt();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						}else{
							reader.skipValue();
						}
					}
					break;
				}
				// A metallic border reads only scalars, whether or not the unit is animated.
				case RenderInstruction.InsFillBorderMetallic: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						} else if (name.equals("BorderUse")) {
							lRenderIns.mParameters.BorderUse=reader.nextInt();
						} else if (name.equals("CX")) {
							lRenderIns.mParameters.CX = reader.nextDouble();
						} else if (name.equals("CY")) {
							lRenderIns.mParameters.CY = reader.nextDouble();
						} else if (name.equals("Radius")) {
							lRenderIns.mParameters.Radius = reader.nextDouble();
						} else if (name.equals("Thickness")) {
							lRenderIns.mParameters.Thickness = reader.nextInt();
						}else{
							reader.skipValue();
						}
					}
					break;
				}
				// Only the format index is kept; every other key is skipped.
				case RenderInstruction.InsApplyLineFormat: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						}
						else{
							reader.skipValue();
						}
					}
					break;
				}
				// The text position comes from the nested "StartPoint" object and is stored in X
				// and Y, not in the StartPoint field used by the donut fill.
				case RenderInstruction.InsAddFormatedText: {
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("Format")) {
							lRenderIns.mParameters.FormatIndex = reader.nextInt();
						} else if (name.equals("StartPoint")) {
							reader.beginObject();
							while (reader.hasNext()) {
								String pointname = reader.nextName();
								if (pointname.equals("X")) {
									lRenderIns.mParameters.X = reader.nextDouble();
								} else if (pointname.equals("Y")) {
									lRenderIns.mParameters.Y = reader.nextDouble();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals("Text")) {
							lRenderIns.mParameters.Text = reader.nextString();
						}else{
							reader.skipValue();
						}
					}
					break;
				}
				// Only "Rect" changes shape between modes: one object when static, an array of
				// rect objects when animated. Angle, depth, colors and alphas stay scalars in both
				// modes.
				case RenderInstruction.InsApplyBeveledFrameToRectangle: {
					if (isAnimated == false) {
							while (reader.hasNext()) {
								String name = reader.nextName();
 								if (name.equals("Rect")) {
									reader.beginObject();
									while (reader.hasNext()) {
										String boundingrectname = reader.nextName();
										if (boundingrectname.equals("X")) {
											lRenderIns.mParameters.X = reader.nextDouble();
										} else if (boundingrectname.equals("Y")) {
											lRenderIns.mParameters.Y = reader.nextDouble();
										} else if (boundingrectname.equals("Width")) {
											lRenderIns.mParameters.W = reader.nextDouble();
										} else if (boundingrectname.equals("Height")) {
											lRenderIns.mParameters.H = reader.nextDouble();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								} else if (name.equals("RotationAngle")) {
									lRenderIns.mParameters.RotateAngle = reader.nextDouble();
								} else if (name.equals("BevelDepth")) {
									lRenderIns.mParameters.BevelDepth = reader.nextInt();
								} else if (name.equals("LTColor")) {
									// Colors arrive as R, G and B objects. A missing component
									// stays 0, and Color.rgb makes the result opaque; alpha is
									// stored separately in LTAlpha and RBAlpha.
									reader.beginObject();
									int R=0;
									int G=0;
									 int B=0;
									while (reader.hasNext()) {
										String LTColorName = reader.nextName();
										if (LTColorName.equals("R")) {
											R = reader.nextInt();
										} else if (LTColorName.equals("G")) {
											G = reader.nextInt();
										} else if (LTColorName.equals("B")) {
											B = reader.nextInt();
										} else {
											reader.skipValue();
										}
									}
									lRenderIns.mParameters.LTColor =Color.rgb(R, G, B);
									reader.endObject();
								} else if (name.equals("LTAlpha")) {
									lRenderIns.mParameters.LTAlpha = reader.nextInt();
								} else if (name.equals("RBColor")) {
									reader.beginObject();
									int R=0;
									int G=0;
									 int B=0;
									while (reader.hasNext()) {
										String RBColorName = reader.nextName();
										if (RBColorName.equals("R")) {
											R = reader.nextInt();
										} else if (RBColorName.equals("G")) {
											G = reader.nextInt();
										} else if (RBColorName.equals("B")) {
											B = reader.nextInt();
										} else {
											reader.skipValue();
										}
									}
									lRenderIns.mParameters.RBColor =Color.rgb(R, G, B);
									reader.endObject();
								} else if (name.equals("RBAlpha")) {
									lRenderIns.mParameters.RBAlpha = reader.nextInt();
								}else{
									reader.skipValue();
								}
							}
					} else {
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("Rect")) {
								reader.beginArray();
								lRenderIns.mParameters.XV = new double[2];
								lRenderIns.mParameters.YV = new double[2];
								lRenderIns.mParameters.WV = new double[2];
								lRenderIns.mParameters.HV = new double[2];
								int lIndex = 0;
								while (reader.hasNext()) {
									reader.beginObject();
									while (reader.hasNext()) {
										String boundingrectname = reader.nextName();
										if (boundingrectname.equals("X")) {
											lRenderIns.mParameters.XV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Y")) {
											lRenderIns.mParameters.YV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Width")) {
											lRenderIns.mParameters.WV[lIndex]=reader.nextDouble();
										} else if (boundingrectname.equals("Height")) {
											lRenderIns.mParameters.HV[lIndex]=reader.nextDouble();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									lIndex++;
								}
								reader.endArray();
							} else if (name.equals("RotationAngle")) {
								lRenderIns.mParameters.RotateAngle = reader.nextDouble();
							} else if (name.equals("BevelDepth")) {
								lRenderIns.mParameters.BevelDepth = reader.nextInt();
							} else if (name.equals("LTColor")) {
								reader.beginObject();
								int R=0;
								int G=0;
								int B=0;
								while (reader.hasNext()) {
									String LTColorName = reader.nextName();
									if (LTColorName.equals("R")) {
										R = reader.nextInt();
									} else if (LTColorName.equals("G")) {
										G = reader.nextInt();
									} else if (LTColorName.equals("B")) {
										B = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								lRenderIns.mParameters.LTColor =Color.rgb(R, G, B);
								reader.endObject();
							} else if (name.equals("LTAlpha")) {
								lRenderIns.mParameters.LTAlpha = reader.nextInt();
							} else if (name.equals("RBColor")) {
								reader.beginObject();
								int R=0;
								int G=0;
								 int B=0;
								while (reader.hasNext()) {
									String RBColorName = reader.nextName();
									if (RBColorName.equals("R")) {
										R = reader.nextInt();
									} else if (RBColorName.equals("G")) {
										G = reader.nextInt();
									} else if (RBColorName.equals("B")) {
										B = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								lRenderIns.mParameters.RBColor =Color.rgb(R, G, B);
								reader.endObject();
							} else if (name.equals("RBAlpha")) {
								lRenderIns.mParameters.RBAlpha = reader.nextInt();
							}else{
								reader.skipValue();
							}
						}
					}
					break;
				}
				// An unknown instruction index leaves the parameters at their defaults. The outer
				// loop then skips its remaining keys.
				default:{
						break;
				}
				}

			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return lRenderIns;
	}
	
	/**
	 * Reads one format object and appends it to FormatsArray. The object's first key is expected
	 * to be "FormatType"; if it is not, that key's value is skipped and FormatType keeps its
	 * FormatUnit default.
	 */
	public void ReadFormatUnit(JsonReader reader) throws IOException
	{

		FormatUnit formatUnit = new FormatUnit();
		reader.beginObject();
		String name = reader.nextName();
		if (name.equals("FormatType")) {
			formatUnit.FormatType = reader.nextInt();
		} else {
			reader.skipValue();
		}

		// The format type decides which keys are understood. Each case consumes the rest of the
		// object before endObject is called.
		switch (formatUnit.FormatType) {
		case FormatUnit.FMT_LINE: {
			while (reader.hasNext()) {
				String lineformatname = reader.nextName();
				if (lineformatname.equals("Style")) {
					formatUnit.Style = reader.nextInt();
				} else if (lineformatname.equals("Alpha")) {
					formatUnit.Alpha = reader.nextInt();
				} else if (lineformatname.equals("Thickness")) {
					formatUnit.Thickness = reader.nextInt();
				} else if (lineformatname.equals("ThicknessPt")) {
					formatUnit.ThicknessPt = reader.nextInt();
				} else if (lineformatname.equals("Color")) {
					reader.beginObject();
					int R=0;
					int G=0;
					int B=0;
					while (reader.hasNext()) {
						String colorname = reader.nextName();
						if (colorname.equals("R")) {
							R = reader.nextInt();
						} else if (colorname.equals("G")) {
							G = reader.nextInt();
						} else if (colorname.equals("B")) {
							B = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					// As elsewhere, a missing component of the R, G, B object stays 0, and the
					// stored color is opaque.
					formatUnit.SimpleColor =Color.rgb(R, G, B);
					reader.endObject();
				}else{
					reader.skipValue();
				}
			}
			break;
		}
		case FormatUnit.FMT_FILL: {
			// For fill formats, the key right after FormatType is expected to be "FillType", which
			// selects the nested switch.
			String fillname = reader.nextName();
			if (fillname.equals("FillType")) {
				formatUnit.FillType = reader.nextInt();
			} else {
				reader.skipValue();
			}

			switch (formatUnit.FillType) {
			case FormatUnit.FT_SIMPLE: {
				while (reader.hasNext()) {
					String simplename = reader.nextName();
					if (simplename.equals("Alpha")) {
						formatUnit.Alpha = reader.nextInt();
					} else if (simplename.equals("SimpleColor")) {
						reader.beginObject();
						int R=0;
						int G=0;
						int B=0;
						while (reader.hasNext()) {
							String colorname = reader.nextName();
							if (colorname.equals("R")) {
								R = reader.nextInt();
							} else if (colorname.equals("G")) {
								G = reader.nextInt();
							} else if (colorname.equals("B")) {
								B = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						formatUnit.SimpleColor =Color.rgb(R, G, B);
						reader.endObject();
					} else if (simplename.equals("Bevel")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String bevelname = reader.nextName();
							if (bevelname.equals("FillBevelType")) {
								formatUnit.FillBevelType = reader.nextInt();
							} else if (bevelname.equals("Depth")) {
								formatUnit.Depth = reader.nextInt();
							} else if (bevelname.equals("LightAngle")) {
								formatUnit.LightAngle = reader.nextInt();
							} else if (bevelname.equals("Intensity")) {
								formatUnit.Intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					}else{
						reader.skipValue();
					}
				}
				break;
			}
			// Texture fills keep only alpha and bevel settings; any color keys are skipped.
			case FormatUnit.FT_TEXTURE: {
				while (reader.hasNext()) {
					String gradientname = reader.nextName();
					if (gradientname.equals("Alpha")) {
						formatUnit.Alpha = reader.nextInt();
					} else if (gradientname.equals("Bevel")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String bevelname = reader.nextName();
							if (bevelname.equals("FillBevelType")) {
								formatUnit.FillBevelType = reader.nextInt();
							} else if (bevelname.equals("Depth")) {
								formatUnit.Depth = reader.nextInt();
							} else if (bevelname.equals("LightAngle")) {
								formatUnit.LightAngle = reader.nextInt();
							} else if (bevelname.equals("Intensity")) {
								formatUnit.Intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					}else{
						reader.skipValue();
					}
				}
				break;
			}
			// Gradient colors and geometry sit in a nested "Gradient" object, while alpha and
			// bevel sit beside it.
			case FormatUnit.FT_GRADIENT: {
				while (reader.hasNext()) {
					String gradientname = reader.nextName();
					if (gradientname.equals("Alpha")) {
						formatUnit.Alpha = reader.nextInt();
					} else if (gradientname.equals("Gradient")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String lGradientname = reader.nextName();
							if (lGradientname.equals("StartGraphColor")) {
								reader.beginObject();
								int R=0;
								int G=0;
								int B=0;
								while (reader.hasNext()) {
									String startcolorname = reader.nextName();
									if (startcolorname.equals("R")) {
										R = reader.nextInt();
									} else if (startcolorname.equals("G")) {
										G = reader.nextInt();
									} else if (startcolorname.equals("B")) {
										B = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								formatUnit.StartColor =Color.rgb(R, G, B);
								reader.endObject();
							} else if (lGradientname.equals("EndGraphColor")) {
								reader.beginObject();
								int R=0;
								int G=0;
								int B=0;
								while (reader.hasNext()) {
									String endcolorname = reader.nextName();
									if (endcolorname.equals("R")) {
										R = reader.nextInt();
									} else if (endcolorname.equals("G")) {
										G = reader.nextInt();
									} else if (endcolorname.equals("B")) {
										B = reader.nextInt();
									} else {
										reader.skipValue();
									}
								}
								formatUnit.EndColor =Color.rgb(R, G, B);
								reader.endObject();
							} else if (lGradientname.equals("Angle")) {
								formatUnit.Angle = reader.nextInt();
							} else if (lGradientname.equals("HorizontalOffset")) {
								formatUnit.HorizontalOffset = reader.nextInt();
							} else if (lGradientname.equals("VerticalOffset")) {
								formatUnit.VerticalOffset = reader.nextInt();
							} else if (lGradientname.equals("GradientType")) {
								formatUnit.GradientType = reader.nextInt();
							} else if (lGradientname.equals("EndAlpha")) {
								formatUnit.EndAlpha = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else if (gradientname.equals("Bevel")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String bevelname = reader.nextName();
							if (bevelname.equals("FillBevelType")) {
								formatUnit.FillBevelType = reader.nextInt();
							} else if (bevelname.equals("Depth")) {
								formatUnit.Depth = reader.nextInt();
							} else if (bevelname.equals("LightAngle")) {
								formatUnit.LightAngle = reader.nextInt();
							} else if (bevelname.equals("Intensity")) {
								formatUnit.Intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					}else{
						reader.skipValue();
					}
				}
				
				break;
			}
			// Pattern fills keep foreground and background colors, a pattern id, alpha and bevel
			// settings.
			case FormatUnit.FT_PATTERN: {
				while (reader.hasNext()) {
					String patternname = reader.nextName();
					if (patternname.equals("Alpha")) {
						formatUnit.Alpha = reader.nextInt();
					} else if (patternname.equals("ForegroundColor")) {
						reader.beginObject();
						int R=0;
						int G=0;
						int B=0;
						while (reader.hasNext()) {
							String foregroundcolorname = reader.nextName();
							if (foregroundcolorname.equals("R")) {
								R = reader.nextInt();
							} else if (foregroundcolorname.equals("G")) {
								G = reader.nextInt();
							} else if (foregroundcolorname.equals("B")) {
								B = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						formatUnit.ForegroundColor =Color.rgb(R, G, B);
						reader.endObject();
					} else if (patternname.equals("BackgroundColor")) {
						reader.beginObject();
						int R=0;
						int G=0;
						int B=0;
						while (reader.hasNext()) {
							String backgroundcolorname = reader.nextName();
							if (backgroundcolorname.equals("R")) {
								R = reader.nextInt();
							} else if (backgroundcolorname.equals("G")) {
								G = reader.nextInt();
							} else if (backgroundcolorname.equals("B")) {
								B = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						formatUnit.BackgroundColor =Color.rgb(R, G, B);
						reader.endObject();
					} else if (patternname.equals("PatternId")) {
						formatUnit.PatternId = reader.nextInt();
					} else if (patternname.equals("Bevel")) {
						reader.beginObject();
						while (reader.hasNext()) {
							String bevelname = reader.nextName();
							if (bevelname.equals("FillBevelType")) {
								formatUnit.FillBevelType = reader.nextInt();
							} else if (bevelname.equals("Depth")) {
								formatUnit.Depth = reader.nextInt();
							} else if (bevelname.equals("LightAngle")) {
								formatUnit.LightAngle = reader.nextInt();
							} else if (bevelname.equals("Intensity")) {
								formatUnit.Intensity = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					}else{
						reader.skipValue();
					}
				}
				break;
			}
			}
			break;
		}
		// Font formats keep alignment, style, rotation, box, color, alpha, font name and size.
		case FormatUnit.FMT_FONT: {
			while (reader.hasNext()) {
				String textfillname = reader.nextName();
				if (textfillname.equals("Alignment")) {
					formatUnit.Alignment = reader.nextInt();
				} else if (textfillname.equals("Style")) {
					formatUnit.Style = reader.nextInt();
				} else if (textfillname.equals("Rotation")) {
					formatUnit.Rotation = reader.nextInt();
				} else if (textfillname.equals("Box")) {
					formatUnit.Box = reader.nextInt();
				} else if (textfillname.equals("Color")) {
					reader.beginObject();
					int R=0;
					int G=0;
					int B=0;
					while (reader.hasNext()) {
						String colorname = reader.nextName();
						if (colorname.equals("R")) {
							R = reader.nextInt();
						} else if (colorname.equals("G")) {
							G = reader.nextInt();
						} else if (colorname.equals("B")) {
							B = reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					formatUnit.TextColor =Color.rgb(R, G, B);
					reader.endObject();
				} else if (textfillname.equals("Alpha")) {
					formatUnit.Alpha = reader.nextInt();
				} else if (textfillname.equals("Name")) {
					formatUnit.Name = reader.nextString();
				} else if (textfillname.equals("Size")) {
					formatUnit.Size = reader.nextInt();
				}else{
					reader.skipValue();
				}
			}
			break;
		}
		}
		reader.endObject();

		// The format is appended after its object has been fully read, so its position in
		// FormatsArray matches its position in the JSON array.
		mGraphViewerController.GetJSONGraph().FormatsArray.add(formatUnit);
	
	}
	
	/**
	 * Returns the list from the last readJSONGraphTooltipStream. After
	 * readJSONGraphHighLightedAreaStream it still returns the list from before that call, which
	 * may be null.
	 */
	public ArrayList<GraphTooltipInfo> GetGraphTooltips()
	{
		return mGraphTooltips;
	}
	
	/**
	 * Null until readJSONGraphHighLightedAreaStream succeeds.
	 */
	public ArrayList<HighLightedArea> GetGraphHighLightedAreaList()
	{
		return mGraphHighLightedAreaList;
	}
	
	public ArrayList<HighLightedArea> GetGraphInitSelectedAreaList()
	{
		return mGraphInitSelectedAreaList;
	}
	
	/**
	 * True once "tks" or "tty" has been seen in any tooltip parse run on this object.
	 */
	public boolean IsHasTarget()
	{
		return mIsGraphHasTarget;
	}
	
	/**
	 * Null unless a "tks" string has been parsed.
	 */
	public  String getTargetKey()
	{
		return mTargetKey;
	}
}
