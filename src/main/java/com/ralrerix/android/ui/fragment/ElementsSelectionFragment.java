/*
 * Shows a checkbox list of elements as a dialog for answering an elements prompt. setPrompt copies
 * the prompt's answer into a working list and setSelectionBase supplies the choices; both must
 * come before onCreateDialog, which hands them to the adapter. Row taps toggle entries in that
 * working list, which the adapter shares by reference. onStart takes over the OK button, so the
 * answer is checked and validated before it is written to the prompt and reported to the host's
 * delegate.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class ElementsSelectionFragment extends DialogFragment
{
	/**
	 * Implemented by the host activity and picked up in onAttach; it receives the prompt after its
	 * answer has been replaced.
	 */
	public interface AnswerPromptDelegate
	{
		public void onPromptAnswerChanged(Prompt prompt);
	}

	private ElementsPrompt prompt;
	private AnswerPromptDelegate delegate;
	/**
	 * Never reassigned, only cleared and refilled, so the adapter and the click handlers keep
	 * working on the same list instance.
	 */
	private List<Element> currentSelections = new ArrayList<Element>();
	private List<Element> elements;

	public void setPrompt(ElementsPrompt p)
	{
		this.prompt = p;
		// Copies the answer's entries into the working list, so toggles change the prompt only
		// when OK succeeds.
		currentSelections.clear();
		currentSelections.addAll(p.getAnswer());
	}

	/**
	 * Sets the selection base (i.e. the collection from which the user has to pick).
	 */
	public void setSelectionBase(List<Element> data)
	{
		this.elements = data;
	}

	public List<Element> getCurrentSelections()
	{
		return currentSelections;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Take over the positive button so the dialog stays open on an invalid answer
		View view = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

		// Set the onclick lsitener
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				// Check if there are selections
				if (currentSelections.size() == 0 && prompt.isRequired())
				{
					Toast.makeText(getActivity(), R.string.answer_required, Toast.LENGTH_SHORT).show();
					return;
				}

				Prompt.ElementsPromptValidateResult rtn = prompt.validateAnswer(currentSelections);

				if (rtn.valid)
				{
					// The answer is stored only when a delegate exists; without one, the dialog
					// closes and the prompt is left unchanged.
					if (delegate != null)
					{
						prompt.setAnswer(currentSelections);
						delegate.onPromptAnswerChanged(prompt);
					}

					getDialog().dismiss();
				} else
				{
					// Provide feedback
					Toast.makeText(getActivity(), prompt.getAnswerInvalidMessage(getActivity(), currentSelections), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

		ListView elementList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.fragment_element_selection, null);

		ElementListAdapter adapter = new ElementListAdapter(getActivity());

		adapter.setData(elements);
		adapter.setSelectedElements(currentSelections);

		elementList.setAdapter(adapter);

		elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// The new state comes from the row's checkbox: a checked row removes the element
				// (matched by equals) and an unchecked row adds it, then the box is flipped. For
				// example, tapping an unchecked row adds the element and ticks the box.
				Element ele = (Element) parent.getItemAtPosition(position);
				CheckBox checkedMark = (CheckBox) view.findViewById(R.id.element_checkbox);
				if (checkedMark != null)
				{
					if (checkedMark.isChecked())
					{
						currentSelections.remove(ele);
					} else
					{
						currentSelections.add(ele);
					}
					checkedMark.setChecked(!checkedMark.isChecked());
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		builder.setTitle("Select elements");
		builder.setView(elementList);
		builder.setCancelable(true);

		// Gives the dialog an OK button; its click handling is replaced in onStart.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		// Cancel writes nothing to the prompt, though the working list keeps any toggles until
		// setPrompt is called again.
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof AnswerPromptDelegate)
		{
			this.delegate = (AnswerPromptDelegate) activity;
		}
	}

	/**
	 * Holds references to the fragment's element and selection lists, not copies, so redrawn rows
	 * reflect the latest toggles.
	 */
	private class ElementListAdapter extends BaseAdapter
	{
		List<Element> elements;

		List<Element> selectedElements;

		Activity context;

		ElementListAdapter(Activity activity)
		{
			this.context = activity;
		}

		public void setData(List<Element> data)
		{
			elements = data;
		}

		public void setSelectedElements(List<Element> selections)
		{
			selectedElements = selections;

			List<Element> selectedElementsCopy = new ArrayList<Element>();
			if (elements != null)
			{
				for (Element e : elements)
				{
					if (this.isSelected(e))
					{
						selectedElementsCopy.add(e);
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			return elements == null ? 0 : elements.size();
		}

		@Override
		public Object getItem(int position)
		{
			return elements.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Rows are recycled, so each bind sets both the name and the checkbox state again.
				convertView = context.getLayoutInflater().inflate(R.layout.element_list_item, parent, false);
			}
			Element element = elements.get(position);
			TextView elementName = (TextView) convertView.findViewById(R.id.element_name);
			CheckBox checkedMark = (CheckBox) convertView.findViewById(R.id.element_checkbox);
			elementName.setText(element.getName());
			checkedMark.setChecked(isSelected(element));
			return convertView;
		}

		/**
		 * Scans the selections linearly with equals. On a match, it copies the base element's type
		 * onto the selected entry, so answers taken from the prompt pick up the types of the
		 * listed elements.
		 */
		boolean isSelected(Element ele)
		{
			if (selectedElements != null && selectedElements.size() > 0)
			{
				for (Element e : selectedElements)
				{
					if (e.equals(ele))
					{
						e.setElementType(ele.getElementType());
						return true;
					}
				}
			}
			return false;
		}
	}

}
