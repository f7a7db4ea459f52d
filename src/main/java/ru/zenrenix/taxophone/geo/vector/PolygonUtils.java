package ru.zenrenix.taxophone.geo.vector;

public class PolygonUtils {

    /**
     * Нормированная сумма векторов вершин полигона, результат заносится в normDirection
     */
    static private GeoPoint meanDirection(GeoCategory polygon, GeoPoint normDirection) {
        // Vertex 0 seeds the sum. normDirection is scratch space for the other vertices and then
        // receives the normalized result. Vertices that sum to zero give NaN.
        GeoPoint meanDir = polygon.getVertex(0, new GeoPoint());
        for (int x = 1; x < polygon.vertexCount(); x++) {
            polygon.getVertex(x, normDirection);
            meanDir = meanDir.add(normDirection, meanDir);
        }
        return meanDir.normalizeInto(normDirection);
    }

    /**
     * Проверяет, расположена ли заданная точка внутри или за полигоном и вернет в соответствии с этим значением
     *
     * @param point   Геоточка, которую проверяют
     * @param polygon Полигон, в котором проверяется точка
     * @return Возвращает true если point в полигоне
     */
    public static boolean containsPoint(GeoPoint point, GeoCategory polygon) {

        // Если получает полигон null то будет возвращать по умолчанию что координаты находятся за полигоном
        if (polygon != null) {
            if (polygon.vertexCount() == 0) {
                return false;
            }
            GeoPoint meanDir = meanDirection(polygon, new GeoPoint());
            double c1 = point.angleTo(meanDir);
            // A point 90 degrees or more from the mean direction is rejected outright, so the
            // polygon is treated as lying within that hemisphere.
            if (c1 >= Math.PI/2) {
                return false;
            }
            // normal of the plane through meanDir and the point
            meanDir = meanDir.cross(point, meanDir);
            // Get vector from location point orthogonal to that normal
            GeoPoint locVector = point.cross(meanDir, new GeoPoint());

            // Текущая и следующая вершины полигона
            GeoPoint coords0 = polygon.getVertex(0, new GeoPoint());
            GeoPoint coords1 = polygon.getVertex(0, new GeoPoint());
            GeoPoint x = new GeoPoint(); //intersection with the plane
            // check if line intersects the plane
            boolean above0 = coords0.dot(meanDir) < 0;
            boolean above1;
            boolean crossesLine = false;
            // An edge whose ends lie on opposite sides of the plane crosses the great circle
            // through the point. An odd number of such crossings on the locVector side means
            // inside.
            for (int i = 1; i < polygon.vertexCount(); i++) {
                coords1 = polygon.getVertex(i, coords1);
                above1 = coords1.dot(meanDir) < 0;
                if (above0 != above1) {
                    x = coords0.planeIntersection(coords1, meanDir, x);

                    if (x.dot(locVector) > 0) {
                        // Intersection on the right side
                        crossesLine = !crossesLine;
                    }
                }
                // coords0 is copied, not aliased, because coords1 is reused as the buffer for the
                // next vertex.
                coords0.copyFrom(coords1);
                above0 = above1;
            }
            // Handle the final segment of the polygon
            if (!polygon.isVertexAt(0, coords0)) {
                polygon.getVertex(0, coords1);
                above1 = coords1.dot(meanDir) < 0;
                if (above0 != above1) {
                    x = coords0.planeIntersection(coords1, meanDir, x);

                    if (x.dot(locVector) > 0) {
                        // Пересечение справа
                        crossesLine = !crossesLine;
                    }
                }
            }
            return crossesLine;
        }
        return false;
    }
}
