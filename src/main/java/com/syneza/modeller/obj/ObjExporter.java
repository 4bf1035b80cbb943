/*
 * Writes the building's faces as Wavefront OBJ text in two passes. The first pass walks every face
 * and gives each distinct point a 1-based index through a position map, collecting vertices in
 * first-seen order and each face as a list of those indices. The second pass prints all "v" lines
 * and then all "f" lines. Points that the map finds equal share one vertex line, so faces that
 * touch reuse indices.
 */
package com.syneza.modeller.obj;

import com.syneza.modeller.model.PositionMap3d;
import com.syneza.modeller.model.building.Building;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ObjExporter
{
    private final Building building;

    public ObjExporter(Building building)
    {
        this.building = building;
    }

    public void exportObj(OutputStream outputStream) throws IOException
    {
        final PositionMap3d<Integer> positionMap = new PositionMap3d<Integer>();
        final List<Vector3d> vertices = new ArrayList<>();
        final List<List<Integer>> faces = new ArrayList<>();

        building.getFaces().forEach(face -> {
            final List<Integer> faceVertices = new ArrayList<Integer>();
            face.getPoints().forEach(vertex -> {
                // A null result means the point has not been seen yet, so it needs a new vertex
                // line.
                Integer index = positionMap.get(vertex);
                if (index == null)
                {
                    vertices.add(vertex);
                    // OBJ indices start at 1, so the list size right after adding is the new
                    // vertex's index; for example, the third distinct point gets 3.
                    positionMap.put(vertex, vertices.size());
                    faceVertices.add(vertices.size());
                }
                else
                {
                    faceVertices.add(index);
                }
            });
            faces.add(faceVertices);
        });

        // Closing the PrintWriter also closes the caller's stream, and the text is encoded with
        // the platform default charset.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream)))
        {
            for (Vector3d vertex : vertices)
            {
                writer.println("v " + vertex.getX() + " " + vertex.getY() + " " + vertex.getZ());
            }

            for (List<Integer> face : faces)
            {
                writer.println("f " + String.join(" ", ListFunctions.map(face, index -> String.valueOf(index))));
            }
        }
    }
}
