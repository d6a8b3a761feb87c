/*
 * Stand-in for the host's shape import: reads the shapes of a Wavefront OBJ file ("v" and "f"
 * lines; each "o" or "g" starts a shape) into the model's shape type. OBJ has no holes, so a
 * face that lies in the plane of another face of its shape and inside it is taken as a hole of
 * that face.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.math.Vector3Df;

import com.procedural.cemodel.CEGeometry;

final class ObjShapes {
	private ObjShapes() {}

	static List<CEGeometry> read(File file) throws IOException {
		List<float[]> vertices = new ArrayList<>();
		Map<String, List<int[]>> shapes = new LinkedHashMap<>();
		String name = file.getName();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] t = line.trim().split("\\s+");
			switch (t[0]) {
			case "v":
				vertices.add(new float[] { Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3]) });
				break;
			case "o":
			case "g":
				name = t.length > 1 ? t[1] : "shape" + shapes.size();
				break;
			case "f":
				int[] face = new int[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					int index = Integer.parseInt(t[i].split("/")[0]);
					face[i - 1] = index < 0 ? vertices.size() + index : index - 1;
				}
				shapes.computeIfAbsent(name, k -> new ArrayList<>()).add(face);
				break;
			default:
				break;
			}
		}
		List<CEGeometry> result = new ArrayList<>();
		for (Map.Entry<String, List<int[]>> shape : shapes.entrySet())
			result.add(shape(shape.getKey(), vertices, shape.getValue()));
		return result;
	}

	/** The shape of the faces, with its own vertices numbered in order of use. */
	private static CEGeometry shape(String name, List<float[]> vertices, List<int[]> faces) {
		Map<Integer, Integer> own = new LinkedHashMap<>();
		List<Integer> corners = new ArrayList<>();
		int[] firstCorners = new int[faces.size()];
		for (int f = 0; f < faces.size(); f++) {
			firstCorners[f] = corners.size();
			for (int v : faces.get(f))
				corners.add(own.computeIfAbsent(v, k -> own.size()));
		}
		float[] positions = new float[3 * own.size()];
		for (Map.Entry<Integer, Integer> v : own.entrySet())
			System.arraycopy(vertices.get(v.getKey()), 0, positions, 3 * v.getValue(), 3);
		return new CEGeometry(name, positions, corners.stream().mapToInt(Integer::intValue).toArray(), firstCorners,
				holeTable(vertices, faces));
	}

	/** Runs of "outer face, number of holes, the holes", ended by -1. */
	private static int[] holeTable(List<float[]> vertices, List<int[]> faces) {
		List<Integer> table = new ArrayList<>();
		boolean[] isHole = new boolean[faces.size()];
		for (int outer = 0; outer < faces.size(); outer++) {
			List<Integer> holes = new ArrayList<>();
			for (int hole = 0; hole < faces.size(); hole++)
				if (hole != outer && !isHole[outer] && inside(vertices, faces.get(hole), faces.get(outer))) {
					holes.add(hole);
					isHole[hole] = true;
				}
			if (!holes.isEmpty()) {
				table.add(outer);
				table.add(holes.size());
				table.addAll(holes);
			}
		}
		table.add(-1);
		return table.stream().mapToInt(Integer::intValue).toArray();
	}

	private static Vector3Df at(List<float[]> vertices, int v) {
		return new Vector3Df(vertices.get(v));
	}

	/** Whether every corner of the face lies in the plane of the outer face and inside it. */
	private static boolean inside(List<float[]> vertices, int[] face, int[] outer) {
		Vector3Df origin = at(vertices, outer[0]);
		Vector3Df normal = new Vector3Df();
		for (int i = 0; i < outer.length; i++)
			normal.add(at(vertices, outer[i]).sub(origin).cross(at(vertices, outer[(i + 1) % outer.length]).sub(origin), null), normal);
		normal.normalize();
		// two axes in the plane
		Vector3Df u = at(vertices, outer[1]).sub(origin).normalize(), w = normal.cross(u, null);
		for (int v : face) {
			Vector3Df p = at(vertices, v).sub(origin);
			if (Math.abs(p.dot(normal)) > 1e-4f || !inPolygon(p.dot(u), p.dot(w), outer, vertices, origin, u, w))
				return false;
		}
		return true;
	}

	/** Even-odd test of the point (x, y) against the outer face, both in the plane's axes. */
	private static boolean inPolygon(float x, float y, int[] outer, List<float[]> vertices, Vector3Df origin, Vector3Df u, Vector3Df w) {
		boolean in = false;
		for (int i = 0, j = outer.length - 1; i < outer.length; j = i++) {
			Vector3Df a = at(vertices, outer[i]).sub(origin), b = at(vertices, outer[j]).sub(origin);
			float ax = a.dot(u), ay = a.dot(w), bx = b.dot(u), by = b.dot(w);
			if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax)
				in = !in;
		}
		return in;
	}
}
