/*
 * Shows the title, the station text and the match code, then draws that code as a 300 by 300 QR
 * image below them. The text is set before drawing, so the code stays readable even when drawing
 * fails.
 */
package com.zenvoto.mobile_terminal.activities.stations.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvoto.hecfuel.R;

/**
 * The reserved "selected_station" and its "transaction_match_code", as a QR code and as text.
 */
public class QrCodeFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_info, container, false);
        Bundle arguments = requireArguments();
        String matchCode = arguments.getString("transaction_match_code");
        ((TextView) view.findViewById(R.id.station_title_tv)).setText(R.string.qr_code_title);
        ((TextView) view.findViewById(R.id.station_info_tv)).setText(
                arguments.getSerializable("selected_station") + "\n" + matchCode);
        try {
            // The size is a request in pixels; the matrix dimensions decide the bitmap size, which
            // is why the loops read them rather than 300.
            BitMatrix matrix = new QRCodeWriter().encode(matchCode, BarcodeFormat.QR_CODE, 300, 300);
            // RGB_565 has no alpha, which is enough for pure black and white and uses half the
            // memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // Set modules become black pixels, the rest white.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView qrCode = view.findViewById(R.id.qr_code_iv);
            qrCode.setImageBitmap(bitmap);
            // The image is made visible only after a successful draw; on failure it keeps its
            // layout visibility.
            qrCode.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            Log.e("QRCODE_FRAGMENT", "QR code not drawn, the text shows the match code", e);
        }
        return view;
    }
}
