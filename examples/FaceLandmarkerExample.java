// Marks a face rectangle in a small picture with the SDK's FaceLandmarker and prints the points.
// After a build: java -Djava.library.path=target/native -cp target/classes examples/FaceLandmarkerExample.java
import com.jalralio.sdk.FaceLandmarker;
import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioModelSetting;
import com.jalralio.sdk.JalralioPointF;
import com.jalralio.sdk.JalralioRect;

public class FaceLandmarkerExample {
    public static void main(String[] args) {
        FaceLandmarker marker = new FaceLandmarker(new JalralioModelSetting("face_landmarker_pts5.csta"));
        JalralioPointF[] points = new JalralioPointF[marker.number()];
        for (int i = 0; i < points.length; i++) points[i] = new JalralioPointF();
        marker.mark(new JalralioImageData(64, 80), new JalralioRect(12, 10, 40, 50), points);
        for (JalralioPointF p : points) System.out.printf("(%.1f, %.1f)%n", p.x, p.y);
        marker.dispose();
    }
}
