/*
 * Reads only the picture size from an H.264 sequence parameter set, starting at the byte after the
 * NAL header. parse walks the syntax fields in stream order through one BitBuffer and discards
 * everything except the few values that decide which later fields exist, until the width and
 * height fields are reached. Most fields are Exp-Golomb codes: k zero bits, a one, then k more
 * bits, giving 2^k - 1 plus those bits, so 00101 decodes to 3 + 1 = 4.
 */
package com.norteto.video.parse.h264;

import com.norteto.video.parse.impl.BitBuffer;

import java.nio.ByteBuffer;

class SequenceParameterSet {
    
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }        
    
    /**
     * Sequence parameter set RBSP
     */
    public static SequenceParameterSet parse(ByteBuffer data) {
        // Bits are pulled from data a byte at a time, so its position moves past every byte
        // touched.
        BitBuffer bb = new BitBuffer(data);
        SequenceParameterSet sps = new SequenceParameterSet();

        int profile_idc = bb.getBits(8); // u(8)
        // constraint flags, reserved bits and level_idc
        bb.getBits(16);

        // seq_parameter_set_id, ue(v)
        H264Utils.skipExpGolomb(bb);

        // Only these profiles carry the chroma and scaling-matrix fields; for any other profile
        // the next field is log2_max_frame_num_minus4.
        if (    profile_idc == 100
                || profile_idc == 110
                || profile_idc == 122
                || profile_idc == 244
                || profile_idc == 44
                || profile_idc == 83
                || profile_idc == 86
                || profile_idc == 118
                || profile_idc == 128) {

            int chroma_format_idc = H264Utils.getExpGolombUnsigned(bb);

            if (chroma_format_idc == 3) {
                // separate_colour_plane_flag, u(1)
                bb.getBit();
            }

            // bit_depth_luma_minus8
            H264Utils.skipExpGolomb(bb);
            // bit_depth_chroma_minus8
            H264Utils.skipExpGolomb(bb);
            // qpprime_y_zero_transform_bypass_flag, u(1)
            bb.getBit();
            // seq_scaling_matrix_present_flag, u(1)
            if (bb.getBit()) {

                // Eight scaling lists, or twelve with chroma_format_idc 3; each is parsed only to
                // move past its bits.
                for (int i = 0; i < ((chroma_format_idc != 3) ? 8 : 12); i++) {
                    boolean seq_scaling_list_present_flag = bb.getBit(); // u(1)
                    if (seq_scaling_list_present_flag) {
                        // The first six lists have 16 entries, the rest 64.
                        if (i < 6) {
                            int nextScale = 8;
                            int sizeOfScalingList = 16;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                if (nextScale != 0) {
                                    int delta_scale = H264Utils.getExpGolombSigned(bb); // se(v)
                                    // Once nextScale reaches zero no further deltas are coded for
                                    // this list; adding 256 before the modulo keeps the result in
                                    // 0 to 255, so 8 with a delta of -8 gives 0 and ends the
                                    // reads.
                                    nextScale = (nextScale + delta_scale + 256) % 256;
                                }
                            }
                        } else {
                            int nextScale = 8;
                            int sizeOfScalingList = 64;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                if (nextScale != 0) {
                                    int delta_scale = H264Utils.getExpGolombSigned(bb); // se(v)
                                    nextScale = (nextScale + delta_scale + 256) % 256;
                                }
                            }
                        }
                    }
                }
            }
        }

        // log2_max_frame_num_minus4
        H264Utils.skipExpGolomb(bb);

        // Type 0 carries one more field, type 1 a counted list of offsets, and any other value
        // nothing here.
        int pic_order_cnt_type = H264Utils.getExpGolombUnsigned(bb);
        if (pic_order_cnt_type == 0) {
            // log2_max_pic_order_cnt_lsb_minus4
            H264Utils.skipExpGolomb(bb);
        } else if (pic_order_cnt_type == 1) {
            // delta_pic_order_always_zero_flag, u(1)
            bb.getBit();
            // offset_for_non_ref_pic, se(v)
            H264Utils.getExpGolombSigned(bb);
            // offset_for_top_to_bottom_field, se(v)
            H264Utils.getExpGolombSigned(bb);
            int num_ref_frames_in_pic_order_cnt_cycle = H264Utils.getExpGolombUnsigned(bb);
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                // offset_for_ref_frame[i], se(v)
                H264Utils.getExpGolombSigned(bb);
            }
        }

        // max_num_ref_frames
        H264Utils.skipExpGolomb(bb);

        // gaps_in_frame_num_value_allowed_flag, u(1)
        bb.getBit();
        int picture_width_in_mbs_minus1 = H264Utils.getExpGolombUnsigned(bb);
        // Width is counted in 16-pixel macroblocks: picture_width_in_mbs_minus1 of 79 gives 16 *
        // 80 = 1280.
        sps.width = 16 * (picture_width_in_mbs_minus1 + 1);
        int pic_height_in_map_units_minus1 = H264Utils.getExpGolombUnsigned(bb);
        sps.height = 16 * (pic_height_in_map_units_minus1 + 1);
        boolean frame_mbs_only_flag = bb.getBit(); // u(1)
        // Without frame_mbs_only_flag each map unit spans two macroblock rows, so a value of 44
        // gives 16 * 45 = 720, then 1440.
        if (!frame_mbs_only_flag) {
            //double H
            sps.height *= 2;
        }

        return sps;

    }
}
