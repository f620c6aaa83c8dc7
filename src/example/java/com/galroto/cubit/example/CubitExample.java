package com.galroto.cubit.example;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.galroto.cubit.api.CubitConnector;

/**
 * An example of the library: an unsigned call, a signed call and a signed upload.
 *
 * Run it with: cubitUrl user key filePath
 */
public class CubitExample {

	public static void main(String[] args) throws IOException {
		// The arguments are cubitUrl, user and key in that order; args[3], the file path, is read
		// only for the upload on the last line.
		CubitConnector cubit = new CubitConnector(args[0], args[1], args[2]);
		Map<String,String> apiArgs = new HashMap<String, String>();
		apiArgs.put("name", "example");
		apiArgs.put("note", "hello cubit");

		System.out.println("unsigned call: " + cubit.callCubit("echo", apiArgs, null, false));
		System.out.println("signed call: " + cubit.callCubit("echo", apiArgs, null, true));
		// This is the same signed echo call as above, with the file added to the request.
		System.out.println("signed upload: " + cubit.callCubit("echo", apiArgs, new File(args[3]), true));
	}
}
