/*
 * Records each moveTo, lineTo and cubicTo call as a segment while still building the underlying
 * Path, so the drawn shape can later be exported as SVG path commands. toSvgCommands walks the
 * segments in call order and turns each into one command string of integer coordinates.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;

public final class SvgPath extends Path {

	public final class PathSegment {
		public String command;
		public float x1;
		public float y1;
		public float x2;
		public float y2;
		public float x; 
		public float y;
	}

	/**
	 * Holds segments in call order. Path methods not overridden here add no segment.
	 */
	private final ArrayList<PathSegment> segments = new ArrayList<SvgPath.PathSegment>();

	@Override
	public final void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
		PathSegment seg = new PathSegment();
		seg.command = "C";
		seg.x1 = x1;
		seg.y1 = y1;
		seg.x2 = x2;
		seg.y2 = y2;
		seg.x = x;
		seg.y = y;
		
		segments.add(seg);
		super.cubicTo(x1, y1, x2, y2, x, y);
	}

	@Override
	public final void moveTo(float x, float y) {
		PathSegment seg = new PathSegment();
		seg.command = "M";
		// Move and line points are kept in x1/y1, not x/y, and toSvgCommands reads them from
		// there.
		seg.x1 = x;
		seg.y1 = y;
	
		segments.add(seg);
		super.moveTo(x, y);
	}

	@Override
	public final void lineTo(float x, float y) {
		PathSegment seg = new PathSegment();
		seg.command = "L";
		seg.x1 = x;
		seg.y1 = y;
			
		segments.add(seg);
		super.lineTo(x, y);
	}
	
	public final ArrayList<String> toSvgCommands(float offsetX, float offsetY, double scale) {
		// Each coordinate becomes (int)(v/scale - offset/scale), truncated toward zero: v = 250,
		// offsetX = 50, scale = 2 gives 125 - 25 = 100.
		double desx = offsetX / scale;
		double desy = offsetY / scale;
		
		ArrayList<String> commands = new ArrayList<String>();
		
		for( PathSegment seg : segments) {
			StringBuilder builder = new StringBuilder();
			
			// The == comparison matches because command is only ever set to these same string
			// literals, which Java interns.
			if (seg.command == "C") {
				builder.append("C");
				builder.append((int)(seg.x1 / scale - desx)); 
				builder.append(",");
				builder.append((int)(seg.y1 / scale - desy)); 
				builder.append(",");
				builder.append((int)(seg.x2 / scale - desx)); 
				builder.append(",");
				builder.append((int)(seg.y2 / scale - desy)); 
				builder.append(",");
				builder.append((int)(seg.x / scale - desx)); 
				builder.append(",");
				builder.append((int)(seg.y / scale - desy));
			}
			else if (seg.command == "L") {
				builder.append("L");
				builder.append((int)(seg.x1 / scale - desx)); 
				builder.append(",");
				builder.append((int)(seg.y1 / scale - desy));
			}
			else if (seg.command == "M") {
				builder.append("M"); 
				builder.append((int)(seg.x1 / scale - desx)); 
				builder.append(",");
				builder.append((int)(seg.y1 / scale - desy));
			}
			
			commands.add(builder.toString());
		}
		
		return commands;
	}
}
