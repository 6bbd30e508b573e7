/*
 * Flattens the grades into one list of classes. It keeps the ClassNum objects and their display
 * names in step, so a list position points to the same class in both. A tap on a row finishes the
 * screen with that class; back finishes without a result.
 */
package com.welmevex.parents;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welmevex.utils.Constants;
import com.welmevex.vo.ClassName;

import java.util.ArrayList;
import java.util.List;

/**
 * The class picker. It lists the classes of Constants.gradeList (the school's grades that the
 * caller fetched) and returns the picked one with result code 97, extras "classid" and
 * "classname".
 */
public class ClassNameActivity extends BaseActivity {
    /**
     * Runs parallel to the adapter's names: index i in each is the same class.
     */
    private List<ClassName.ClassNum> classes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_name);
        List<String> names = new ArrayList<>();
        // With no grades loaded, the list is empty.
        if (Constants.gradeList != null) {
            for (ClassName.Grade grade : Constants.gradeList) {
                for (ClassName.ClassNum classNum : grade.classList) {
                    classes.add(classNum);
                    // Row text is the grade name, a space, then the class name, so grade "Grade 1"
                    // and class "Class 2" show as "Grade 1 Class 2".
                    names.add(grade.name + " " + classNum.name);
                }
            }
        }
        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("classid", classes.get(position).id);
                data.putExtra("classname", classes.get(position).name);
                // The caller reads the result by code 97; "classname" holds the class name alone,
                // without the grade.
                setResult(97, data);
                finish();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no extras.
                finish();
            }
        });
    }

    @Override
    public void onSuccess() {

    }
}
